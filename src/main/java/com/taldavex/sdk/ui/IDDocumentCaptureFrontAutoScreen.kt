/*
 * Runs automatic camera capture of an ID document's front inside a Compose screen. Remembered refs
 * receive the preview and overlay views from CameraPreviewContent. A LaunchedEffect keyed on the
 * lifecycle owner hands those refs, the remembered DocumentCapture and the status states to
 * DocumentCaptureEffect. A DisposableEffect on the same key returns DocumentCaptureDisposable's
 * result. Status writes recompose the front capture UI, and the preview flag overlays
 * ImagePreview.
 */
package com.taldavex.sdk.ui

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
import capture.DocumentCapture
import com.taldavex.ui.chat.ImagePreview
import com.taldavex.ui.document.CaptureStatus
import com.taldavex.ui.document.IDDocumentCaptureFront
import com.taldavex.ui.theme.SelfModifier
import kotlin.jvm.internal.Ref

/**
 * Automatic capture of the ID document's front. The capture button switches to the manual capture
 * screen; in dev mode the captured image is shown for review before the back side.
 */
internal class IDDocumentCaptureFrontAutoScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val isDevMode: () -> Boolean,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val owner = LocalLifecycleOwner.current
        val context = LocalContext.current
        // Remembered so that each recomposition hands the effects and CameraPreviewContent the
        // same capture object and refs rather than fresh ones.
        val documentCapture = remember { DocumentCapture() }
        val cameraPreview = remember { Ref.ObjectRef<PreviewView>() }
        val graphicOverlay = remember { Ref.ObjectRef<GraphicOverlay>() }
        val statusState = remember { mutableStateOf(CaptureState.Info) }
        val isDisplayedPreview = remember { mutableStateOf(false) }

        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

        IDDocumentCaptureFront(
            selfModifier = selfModifier,
            status = when (statusState.value) {
                // Info, Success and Error map one to one, and as an expression this when must
                // cover every CaptureState.
                CaptureState.Info -> CaptureStatus.Info
                CaptureState.Success -> CaptureStatus.Success
                CaptureState.Error -> CaptureStatus.Error
            },
            cameraPreview = { CameraPreviewContent(cameraPreview, graphicOverlay) },
            onClose = { navController.popBackStack() },
            onCapture = { navController.navigate(routes.iDDocumentCaptureFront) }
        )

        // Nothing in this function sets the flag, so the preview appears only when the state
        // passed to DocumentCaptureEffect changes. Confirming it goes to the back-side intro.
        if (isDisplayedPreview.value) {
            ImagePreview(
                images = listOf(frontImage, originalImageDebug),
                onDisplayChecker = {
                    navController.navigate(routes.iDDocumentCaptureBackIntro)
                }
            )
        }

        // Keyed on the owner, so capture setup restarts only when the lifecycle owner changes.
        LaunchedEffect(owner) {
            DocumentCaptureEffect(
                graphicOverlay, cameraPreview, documentCapture, context, owner, isDevMode,
                statusState, navController, routes, isDisplayedPreview
            ).start()
        }

        DisposableEffect(owner) {
            DocumentCaptureDisposable(documentCapture)
        }
    }
}
