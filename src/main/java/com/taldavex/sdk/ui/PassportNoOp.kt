package com.taldavex.sdk.ui

/**
 * no op
 */
private suspend fun passportNoOp() {
    // no op
}
