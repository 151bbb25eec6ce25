/*
 * Shows the front-side document capture screen, backed by CameraX. A back-facing camera is bound
 * to the current lifecycle with a preview and a still-image capture use case, and the preview view
 * is handed to IDDocumentCaptureFront for display. Pressing capture takes a picture whose result
 * is delivered to a CaptureCallback built from the navigation controller and routes. Camera
 * binding runs from a LaunchedEffect, and release is tied to a DisposableEffect keyed on the
 * lifecycle owner.
 */
package com.taldavex.sdk.ui

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController

import com.taldavex.ui.document.CaptureStatus
import com.taldavex.ui.document.IDDocumentCaptureFront
import com.taldavex.ui.theme.SelfModifier

internal class CaptureFrontRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val lifecycleOwner = LocalLifecycleOwner.current
        val context = LocalContext.current
        val preview = Preview.Builder().build()
        // Remembered so the same PreviewView instance survives recomposition and is both shown by
        // the content lambda and passed to bindCamera.
        val cameraPreview = remember { PreviewView(context) }
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        // Remembered so the instance bound in the effect is the same one onCapture calls
        // takePicture on; a new instance per recomposition would not be bound to the camera.
        val imageCapture = remember {
            ImageCapture.Builder()
                .setJpegQuality(80)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
        }

        IDDocumentCaptureFront(
            selfModifier = selfModifier,
            status = CaptureStatus.Info,
            cameraPreview = { CaptureFrontContent(cameraPreview).invoke() },
            onClose = { navController.popBackStack() },
            onCapture = {
                imageCapture.takePicture(
                    ContextCompat.getMainExecutor(context),
                    CaptureCallback(navController, routes),
                )
            }
        )

        // Keyed on a constant, so binding runs when the composable enters composition and is not
        // repeated on recomposition.
        LaunchedEffect(CameraSelector.LENS_FACING_BACK) {
            bindCamera(
                context = context,
                lifecycleOwner = lifecycleOwner,
                cameraSelector = cameraSelector,
                preview = preview,
                imageCapture = imageCapture,
                cameraPreview = cameraPreview
            )
        }

        DisposableEffect(lifecycleOwner) {
            ReleaseCameraOnDispose()
        }
    }
}
