/*
 * Stops the document capture when a Compose disposable effect is disposed, by forwarding dispose
 * to stop.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.DisposableEffectResult
import capture.DocumentCapture

internal class DocumentCaptureDisposable(private val documentCapture: DocumentCapture) :
    DisposableEffectResult {

    override fun dispose() {
        documentCapture.stop()
    }
}
