package app.camera

import android.view.SurfaceHolder

/**
 * Tells the preview when its surface comes and goes. A new surface marks it ready and starts the
 * preview if a start was requested; a lost surface takes the camera picture off it, while the
 * frames keep reaching the detector.
 */
class SurfaceCallback(private val preview: CameraPreview) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        preview._surfaceReady = true
        preview.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // The layout follows the camera's preview size, not the surface's, so a change needs nothing.
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        preview._surfaceReady = false
        preview._source?.stopPreview()
    }
}
