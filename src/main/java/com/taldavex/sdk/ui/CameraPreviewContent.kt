/*
 * Hosts a camera PreviewView and a GraphicOverlay as full-size Android views in Compose, passing
 * each created view back through its Ref holder so code outside composition can use both views.
 */
package com.taldavex.sdk.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.camera.GraphicOverlay
import kotlin.jvm.internal.Ref

@Composable
fun CameraPreviewContent(
    cameraPreview: Ref.ObjectRef<PreviewView>,
    graphicOverlay: Ref.ObjectRef<GraphicOverlay>,
) {
    AndroidView(
        factory = { context ->
            PreviewView(context, null).also {
                // The factory runs only when the view is created, so element stays unset until
                // then.
                cameraPreview.element = it
            }
        },
        modifier = Modifier.fillMaxSize(),
    )

    // Emitted after the preview, so in an overlapping parent the overlay draws on top.
    AndroidView(
        factory = { context ->
            GraphicOverlay(context).also {
                graphicOverlay.element = it
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
