package com.taldavex.sdk.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows the one PreviewView that bindCamera attaches the camera preview to.
 */
internal class CaptureFrontContent(private val cameraPreview: PreviewView) {
    @Composable
    operator fun invoke() {
        AndroidView(
            factory = { cameraPreview },
            modifier = Modifier.fillMaxSize()
        )
    }
}
