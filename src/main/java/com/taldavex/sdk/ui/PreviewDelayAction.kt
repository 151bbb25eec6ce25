/*
 * Waits one second after a capture, then either keeps the image for an on-screen debug preview or
 * navigates on to verification. The choice depends on isDevMode, evaluated when the delay ends.
 */
package com.taldavex.sdk.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.taldavex.sdk.utils.toByteArray

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal class PreviewDelayAction(
    private val isDevMode: () -> Boolean,
    private val originalImage: Bitmap,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val isDisplayedPreview: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Suspends, so cancelling the calling coroutine within that second skips both branches.
        delay(1.seconds)

        // In dev mode keep the captured image and show it instead of verifying
        if (isDevMode()) {
            originalImageDebug = originalImage.toByteArray()
            isDisplayedPreview.value = true
        } else {
            navController.navigate(routes.documentVerifying)
        }
    }
}
