package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import app.liveness.FrontCameraProbe
import com.taldavex.sdk.SelfSDK
import kotlin.math.abs

/**
 * The front camera through the legacy android.hardware.Camera API. start() opens it, and from
 * then on every preview frame goes, with the rotation that turns it upright, to the detector set
 * by update(), which draws on overlay. The frames flow whether or not the picture is shown:
 * startPreview(holder) shows it on a surface, stopPreview() takes it off again. stop() closes the
 * camera; release() also lets go of the detector.
 *
 * The preview size asked for is 1280x720 when hardwareInfo says the device is capable, else
 * 640x480; the closest size the camera supports is used from the next (re)start of the preview.
 */
@Suppress("DEPRECATION")
class CameraController(private val context: Context, private val overlay: GraphicOverlay) {
    var hardwareInfo: Boolean = false

    private var camera: Camera? = null
    private var previewSize: Size? = null
    private var rotationDegrees = 0
    private var detector: BaseDetector<*>? = null

    // Frames need a preview target even while nothing is shown.
    private val offscreenTexture by lazy { SurfaceTexture(0) }

    private val frameCallback = Camera.PreviewCallback { data, camera ->
        val size = previewSize
        val detector = detector
        if (size != null && detector != null) {
            detector.detect(nv21ToBitmap(data, size.width, size.height), overlay, rotationDegrees)
        }
        camera.addCallbackBuffer(data)
    }

    fun start() {
        if (camera != null) return
        val cameraId = FrontCameraProbe().frontCameraId
        if (cameraId < 0) {
            SelfSDK.logDebug("no front camera")
            return
        }
        camera = Camera.open(cameraId).also {
            rotationDegrees = frameRotation(cameraId)
            it.setDisplayOrientation(displayOrientation(cameraId))
        }
        restartPreview(null)
    }

    fun update(detector: BaseDetector<*>) {
        this.detector = detector
    }

    fun startPreview(holder: SurfaceHolder) {
        restartPreview(holder)
    }

    fun stopPreview() {
        restartPreview(null)
    }

    fun stop() {
        camera?.apply {
            stopPreview()
            setPreviewCallbackWithBuffer(null)
            release()
        }
        camera = null
    }

    fun release() {
        stop()
        detector = null
    }

    fun getPreviewSize(): Size = previewSize ?: requestedSize()

    fun getFacing(): Int = Camera.CameraInfo.CAMERA_FACING_FRONT

    private fun requestedSize(): Size = if (hardwareInfo) Size(1280, 720) else Size(640, 480)

    private fun restartPreview(holder: SurfaceHolder?) {
        val camera = camera ?: return
        camera.stopPreview()

        val requested = requestedSize()
        val parameters = camera.parameters
        val size = parameters.supportedPreviewSizes.minBy {
            abs(it.width - requested.width) + abs(it.height - requested.height)
        }
        parameters.setPreviewSize(size.width, size.height)
        parameters.previewFormat = ImageFormat.NV21
        camera.parameters = parameters
        previewSize = Size(size.width, size.height)

        if (holder != null) {
            camera.setPreviewDisplay(holder)
        } else {
            camera.setPreviewTexture(offscreenTexture)
        }
        camera.setPreviewCallbackWithBuffer(frameCallback)
        camera.addCallbackBuffer(ByteArray(size.width * size.height * 3 / 2))
        camera.startPreview()
    }

    private fun displayRotation(): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    // A front camera's sensor turns the other way from the display.
    private fun frameRotation(cameraId: Int): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        return (info.orientation + displayRotation()) % 360
    }

    // The shown picture is mirrored, so it turns back by the frame rotation.
    private fun displayOrientation(cameraId: Int): Int = (360 - frameRotation(cameraId)) % 360

    /**
     * NV21: a full-size plane of luma, then interleaved V and U samples for each 2x2 block.
     */
    private fun nv21ToBitmap(data: ByteArray, width: Int, height: Int): Bitmap {
        val pixels = IntArray(width * height)
        val frameSize = width * height
        for (row in 0 until height) {
            val uvRow = frameSize + (row shr 1) * width
            for (column in 0 until width) {
                val y = data[row * width + column].toInt() and 0xff
                val uvIndex = uvRow + (column and 1.inv())
                val v = (data[uvIndex].toInt() and 0xff) - 128
                val u = (data[uvIndex + 1].toInt() and 0xff) - 128
                val red = (y + 1.402f * v).toInt().coerceIn(0, 255)
                val green = (y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val blue = (y + 1.772f * u).toInt().coerceIn(0, 255)
                pixels[row * width + column] = (0xff shl 24) or (red shl 16) or (green shl 8) or blue
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
