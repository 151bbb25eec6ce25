/*
 * Checks how CameraPreview sizes and places its SurfaceView, and when it hands the surface's
 * holder to the camera. It runs under Robolectric with the SurfaceViewWithSurface shadow, so the
 * holder returns a Surface, and it relies on the camera helpers in this package.
 */
package app.camera

import android.content.Context
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.taldavex.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceViewWithSurface::class])
class CameraPreviewTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Lays the preview out at the given size and reads back the child surface view's bounds.
     */
    private fun CameraPreview.surfaceAfterLayout(width: Int, height: Int): List<Int> {
        layout(0, 0, width, height)
        return _surfaceView.run { listOf(left, top, right, bottom) }
    }

    @Test
    fun theSurfaceCoversTheViewCentredAndCropped() {
        val preview = CameraPreview(context)
        // No camera yet: 320x240, turned to 240x320 for the portrait screen.
        assertEquals(listOf(-180, 0, 1260, 1920), preview.surfaceAfterLayout(1080, 1920))
        // In a 1920x1080 view the same shape is scaled to 1920 wide and 2560 tall, so
        // (2560-1080)/2 = 740 lies above and below.
        assertEquals(listOf(0, -740, 1920, 1820), preview.surfaceAfterLayout(1920, 1080))

        addFrontCamera()
        preview._source = CameraController(context, GraphicOverlay(context)).apply { start() }
        val size = preview._source!!.getPreviewSize()
        val surfaceWidth = 1920 * size.height / size.width
        assertEquals(listOf(-(surfaceWidth - 1080) / 2, 0, (surfaceWidth + 1080) / 2, 1920), preview.surfaceAfterLayout(1080, 1920))
    }

    @Test
    fun thePreviewShowsOnceTheSurfaceIsReadyAndAStartIsRequested() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.pref_key_camera_live_viewport), true).commit()
        addFrontCamera()
        val controller = CameraController(context, GraphicOverlay(context)).apply { start() }
        val preview = CameraPreview(context).apply { _source = controller }
        val holder = preview._surfaceView.holder

        holder.create()
        // Creating the surface alone does not attach it to the camera; the start request must also
        // be set before startPreview.
        assertNull(shadowOf(controller.camera).previewDisplay)
        preview._startRequested = true
        preview.startPreview()
        assertSame(holder, shadowOf(controller.camera).previewDisplay)
    }
}
