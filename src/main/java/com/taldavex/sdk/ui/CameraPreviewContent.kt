package com.taldavex.sdk.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.camera.GraphicOverlay
import kotlin.jvm.internal.Ref

internal class CameraPreviewContent(
    private val cameraPreview: Ref.ObjectRef<PreviewView?>,
    private val graphicOverlay: Ref.ObjectRef<GraphicOverlay?>
) {

    @Composable
    operator fun invoke() {
        AndroidView(
            factory = { context ->
                PreviewView(context, null).also {
                    cameraPreview.element = it
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        AndroidView(
            factory = { context ->
                GraphicOverlay(context).also {
                    graphicOverlay.element = it
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
