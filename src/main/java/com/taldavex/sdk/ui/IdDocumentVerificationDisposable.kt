/*
 * A DisposableEffect result whose dispose step does nothing.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.DisposableEffectResult

class IdDocumentVerificationDisposable : DisposableEffectResult {
    override fun dispose() {
        // DO NOTING
    }
}
