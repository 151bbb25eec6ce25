/*
 * Hosts one SurfaceView that shows a CameraController's preview and sizes it to fill the view
 * without distortion, cropping any overflow evenly. startPreview acts only when both _surfaceReady
 * and _startRequested are true. It then starts or stops the preview according to a stored
 * preference, requests a new layout and passes the orientation-adjusted preview size to the
 * optional overlay.
 */
package app.camera

import android.content.Context
import android.content.res.Configuration
import android.hardware.Camera
import android.preference.PreferenceManager
import android.util.Log
import android.view.SurfaceView
import android.view.ViewGroup
import com.taldavex.sdk.R

class CameraPreview(@JvmField val context: Context) : ViewGroup(context) {
    @JvmField val _surfaceView = SurfaceView(context)

    @JvmField var _overlay: GraphicOverlay? = null

    @JvmField var _surfaceReady: Boolean = false

    @JvmField var _startRequested: Boolean = false

    @JvmField var _source: CameraController? = null

    init {
        _surfaceView.holder.addCallback(SurfaceCallback(this))
        this.addView(this._surfaceView)
    }

    fun release() {
        this._source?.release()
        this._source = null
        this._surfaceView.holder.surface.release()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val previewSize = this._source?.getPreviewSize()

        // Fallback size used while there is no controller or no preview size.
        var previewWidth: Int = 320
        var previewHeight: Int = 240

        if (this._source != null && previewSize != null)
        {
            previewWidth = previewSize.width
            previewHeight = previewSize.height
        }

        // Swap width and height in portrait mode
        if (isPortraitMode()) {
            val tmp = previewWidth
            previewWidth = previewHeight
            previewHeight = tmp
        }

        val viewWidth: Int = r - l
        val viewHeight: Int = b - t

        val previewAspectRatio: Float = previewWidth.toFloat() / previewHeight
        val viewAspectRatio: Float = viewWidth.toFloat() / viewHeight

        // Center-crop: the surface covers the view and one axis spills past its edges. For
        // example, 640x480 becomes 480x640 in portrait (ratio 0.75). In a 1080x1920 view (ratio
        // 0.5625) the width in view is 1920*0.75=1440 and the offset is 180, so the surface spans
        // -180 to 1260 horizontally.
        if (previewAspectRatio > viewAspectRatio)
        {
            val previewWidthInView = (viewHeight * previewAspectRatio).toInt()
            val offset = (previewWidthInView - viewWidth) / 2
            this._surfaceView.layout(-offset, 0, viewWidth + offset, viewHeight)
        }
        else
        {
            val previewHeightInView = (viewWidth / previewAspectRatio).toInt()
            val offset = (previewHeightInView - viewHeight) / 2
            this._surfaceView.layout(0, -offset, viewWidth, viewHeight + offset)
        }
    }

    fun startPreview() {
        // The call is a no-op unless both flags are set.
        if (!this._surfaceReady || !this._startRequested) {
            return
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val shouldDisplay = sharedPref.getBoolean(context.getString(R.string.pref_key_camera_live_viewport), false)

        if (shouldDisplay)
        {
            this._source!!.startPreview(this._surfaceView.holder)
        }
        else
        {
            this._source!!.stopPreview()
        }

        // Relayout so onLayout picks up the controller's current preview size.
        requestLayout()

        this._overlay?.let { overlay ->
            val size = this._source!!.getPreviewSize()
            // Taking min and max makes the result independent of how the controller orients its
            // size: 640x480 gives 480x640 in portrait and 640x480 in landscape.
            val min = minOf(size.width, size.height)
            val max = maxOf(size.width, size.height)
            val isFacingFront = this._source!!.getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT

            // Swap width and height in portrait mode
            if (isPortraitMode()) {
                overlay.setPreviewSize(min, max, isFacingFront)
            } else {
                overlay.setPreviewSize(max, min, isFacingFront)
            }

            overlay.refresh()
        }

        this._surfaceReady = false
    }

    private fun isPortraitMode(): Boolean {
        val orientation: Int = this.context.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true
        }

        // Orientations other than landscape and portrait, such as undefined, are treated as
        // landscape.
        Log.d("MIDemoApp:Preview", "isPortraitMode returning false by default")
        return false
    }
}
