package com.taldavex.sdk.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * dispose is empty, so nothing is released when the effect leaves composition.
 */
internal class DocumentVerificationDisposable : DisposableEffectResult {
    override fun dispose() {

    }

}
