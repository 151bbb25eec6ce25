package com.taldavex.sdk.ui

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import app.camera.GraphicOverlay
import capture.CaptureState
import capture.CaptureTimer
import capture.DocumentCapture
import com.taldavex.common.Logger
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.utils.toByteArray
import com.taldavex.ui.chat.ImagePreview
import com.taldavex.ui.document.CaptureStatus
import com.taldavex.ui.document.IDDocumentCaptureBack
import com.taldavex.ui.theme.SelfModifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class IDDocumentCaptureBackAutoScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val isDevMode: () -> Boolean,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val owner = LocalLifecycleOwner.current
        val context = LocalContext.current
        val documentCapture = DocumentCapture()
        // Filled by the AndroidView factories in CameraPreviewContent and read later by the effect
        // below. Both refs stay null until those factories run.
        val cameraPreview = Ref.ObjectRef<PreviewView>()
        val graphicOverlay = Ref.ObjectRef<GraphicOverlay>()

        val captureStatus = remember { mutableStateOf(CaptureState.Info) }
        // Maps the capture module's state onto the UI's status type. As an expression, this when
        // must cover every CaptureState.
        val captureStatusVal = when (captureStatus.value) {
            CaptureState.Info -> CaptureStatus.Info
            CaptureState.Success -> CaptureStatus.Success
            CaptureState.Error -> CaptureStatus.Error
        }

        val showImagePreview = remember { mutableStateOf(false) }

        ScreenBackground(
            selfModifier = selfModifier,
            color = selfModifier.color.backgroundPrimary,
        )

        IDDocumentCaptureBack(
            selfModifier = selfModifier,
            status = captureStatusVal,
            overlay = {
                CameraPreviewContent(
                    cameraPreview = cameraPreview,
                    graphicOverlay = graphicOverlay,
                )
            },
            onCloseCapture = { navController.popBackStack() },
        )

        // Shown over the capture screen only after a successful back-side capture. Confirming it
        // moves on to the verifying route.
        if (showImagePreview.value) {
            ImagePreview(
                images = listOf(backImage, originalImageDebug),
                onDisplayChecker = {
                    navController.navigate(routes.documentVerifying)
                }
            )
        }

        // Keyed on the lifecycle owner, so capture restarts only when the owner changes.
        LaunchedEffect(owner) {
            val graphicOverlays = graphicOverlay.element
            val cameraPreviews = cameraPreview.element

            // If either view is missing, no capture starts, and nothing retries until the owner
            // changes.
            if (graphicOverlays != null && cameraPreviews != null) {
                documentCapture.start(
                    context,
                    owner,
                    graphicOverlays,
                    cameraPreviews,
                    isDevMode(),
                    { status: CaptureState ->
                        SelfSDK.logDebug("status: $status")
                        // Writing this state recomposes the screen with the new status.
                        captureStatus.value = status
                    },
                    { originalImage: Bitmap, cropImage: Bitmap ->
                        captureStatus.value = CaptureState.Success
                        backImage = cropImage.toByteArray()
                        Logger.d("back cropped size:" + backImage.size + " - width:" + cropImage.width + " - height:" + cropImage.height)
                        Logger.d("back original width:" + originalImage.width + " - height:" + originalImage.height)

                        // Runs the preview step on the main dispatcher because it updates Compose
                        // state and navigates.
                        documentFlowScope.launch(Dispatchers.Main) {
                            PreviewDelayAction(isDevMode, originalImage, navController, routes, showImagePreview)()
                        }
                    },
                )

                val timer = CaptureTimer(documentCapture)
                timer.start()
            }
        }

        // Stops capture when this content leaves composition or the owner changes.
        DisposableEffect(key1 = owner) {
            onDispose {
                documentCapture.stop()
            }
        }
    }
}
