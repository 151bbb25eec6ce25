package com.taldavex.sdk.ui

/**
 * These suffixes carry no flow name, so the prefix alone keeps these routes distinct.
 */
private data class QRCodeRoute(private val prefix: String) {
    val QRCodeCapture = prefix + "_capture"
    val QRCodeFailed = prefix + "_failed"
}
