package com.taldavex.sdk.ui

/**
 * no op
 */
internal suspend fun passportNoOp() {
    // no op
}
