/*
 * Starts camera document capture for the front side, using the preview and overlay views that the
 * composable stored in the shared refs, and copies each capture status into statusState. When a
 * crop arrives, it marks success, stores the cropped bytes in frontImage, and after one second on
 * the main thread either shows the dev-mode preview or navigates to the back-side intro. A
 * CaptureTimer is started on the same capture right after start.
 */
package com.taldavex.sdk.ui

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import app.camera.GraphicOverlay
import capture.CaptureState
import capture.CaptureTimer
import capture.DocumentCapture
import com.taldavex.common.Logger
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.utils.toByteArray
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

internal class DocumentCaptureEffect(
    private val graphicOverlay: Ref.ObjectRef<GraphicOverlay>,
    private val cameraPreview: Ref.ObjectRef<PreviewView>,
    private val documentCapture: DocumentCapture,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val isDevMode: () -> Boolean,
    private val statusState: MutableState<CaptureState>,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val isDisplayedPreview: MutableState<Boolean>
) {

    internal fun start() {

        // Returns without starting if either AndroidView factory has not yet filled its ref, so
        // this must run after both views exist.
        val graphicOverlay = graphicOverlay.element ?: return
        val cameraPreview = cameraPreview.element ?: return
        // Dev mode is read once here for the capture, but the result callback reads isDevMode()
        // again and may see a different value.
        val devMode = isDevMode()

        documentCapture.start(
            context,
            lifecycleOwner,
            graphicOverlay,
            cameraPreview,
            devMode, onCaptureStatus = {
                SelfSDK.logDebug("status: $it")
                statusState.value = it
            }) { original, cropped ->
            statusState.value = CaptureState.Success
            // Only the cropped image becomes the front image, and the original is converted only
            // in dev mode.
            frontImage = cropped.toByteArray()

            Logger.d("front cropped size:" + frontImage.size + " - width:" + cropped.width + " - height:" + cropped.height)
            Logger.d("front original width:" + original.width + " - height:" + original.height)

            documentFlowScope.launch(Dispatchers.Main) {
                // The one-second delay keeps the Success state on screen before the preview or
                // navigation replaces it.
                delay(1.seconds)
                // In dev mode the captured image is shown for review instead of moving on to the back side
                if (isDevMode()) {
                    originalImageDebug = original.toByteArray()

                    isDisplayedPreview.value = true
                } else {
                    navController.navigate(routes.iDDocumentCaptureBackIntro)
                }
            }
        }

        CaptureTimer(documentCapture).start()
    }
}
