package com.taldavex.sdk.ui

/**
 * These suffixes carry no flow name, so the root alone keeps these routes distinct.
 */
internal data class QRCodeRoute(private val root: String) {
    val qRCodeCapture = root + "_capture"
    val qRCodeFailed = root + "_failed"
}
