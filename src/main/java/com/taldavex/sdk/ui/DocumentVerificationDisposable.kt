/*
 * A Compose effect result whose dispose call performs no cleanup.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.DisposableEffectResult

class DocumentVerificationDisposable() : DisposableEffectResult {
    override fun dispose() {
        // no-op
    }
}
