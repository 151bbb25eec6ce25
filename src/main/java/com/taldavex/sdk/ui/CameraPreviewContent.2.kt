package com.taldavex.sdk.ui

import android.content.Context

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.camera.GraphicOverlay

import kotlin.jvm.internal.Ref

/**
 * The views are created inside the AndroidView factories, and these refs hand them back to the
 * caller; until a factory runs, element keeps its earlier value.
 */
internal class CameraPreviewContent(
    private val cameraPreview: Ref.ObjectRef<PreviewView>,
    private val graphicOverlay: Ref.ObjectRef<GraphicOverlay>,
) {
    @Composable
    operator fun invoke() {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx -> createPreviewView(cameraPreview, ctx) },
        )
        // Emitted after the preview so that a stacking parent draws the overlay on top.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx -> createGraphicOverlay(graphicOverlay, ctx) },
        )
    }

    private fun createPreviewView(cameraPreview: Ref.ObjectRef<PreviewView>, ctx: Context): PreviewView {
        // Runs each time AndroidView creates the view, so a recreated view replaces the earlier
        // one in the ref.
        return PreviewView(ctx, null).also { cameraPreview.element = it }
    }

    private fun createGraphicOverlay(graphicOverlay: Ref.ObjectRef<GraphicOverlay>, ctx: Context): GraphicOverlay {
        return GraphicOverlay(ctx).also { graphicOverlay.element = it }
    }
}
