package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.taldavex.sdk.SelfSDK
import liveness.CancelFlags
import java.util.Timer
import java.util.TimerTask

/**
 * Runs one detector on camera frames. A frame (from CameraXController as an ImageProxy, or from
 * the legacy CameraController as a Bitmap) goes to detect(InputImage); its results go to
 * processFrame with the overlay cleared before and redrawn after, and a failure goes to
 * onFailure. A frame that arrives while another is still in detection is dropped. Once cancelled,
 * or no longer active, results still in flight are dropped and new frames are refused. Frame and
 * detector timings are logged once a second while frames come in.
 */
abstract class BaseDetector<T>(context: Context) {
    private val executor = ContextCompat.getMainExecutor(context)

    protected val cancelFlags = CancelFlags()
    protected var active: Boolean = true

    protected var frameCount: Int = 0
    protected var totalFrameMillis: Long = 0L
    protected var maxFrameMillis: Long = 0L
    protected var minFrameMillis: Long = Long.MAX_VALUE
    protected var totalDetectorMillis: Long = 0L
    protected var maxDetectorMillis: Long = 0L
    protected var minDetectorMillis: Long = Long.MAX_VALUE

    private var framesInInterval = 0
    private var inDetection = false

    protected val timer = Timer(true)

    init {
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (framesInInterval == 0) return
                SelfSDK.logDebug(
                    "frames/s: $framesInInterval, frames: $frameCount, " +
                        "frame ms avg/min/max: ${totalFrameMillis / frameCount}/$minFrameMillis/$maxFrameMillis, " +
                        "detector ms avg/min/max: ${totalDetectorMillis / frameCount}/$minDetectorMillis/$maxDetectorMillis"
                )
                framesInInterval = 0
            }
        }, 1_000L, 1_000L)
    }

    abstract fun detect(image: InputImage): Task<T>

    abstract fun processFrame(results: T, graphicOverlay: GraphicOverlay, image: Bitmap?)

    abstract fun onFailure(e: Exception)

    /**
     * A CameraX frame. The proxy is closed once its detection ends, so CameraX sends the next one.
     */
    fun detect(imageProxy: ImageProxy, graphicOverlay: GraphicOverlay) {
        val bitmap = try {
            imageProxy.toBitmap()
        } catch (e: Exception) {
            imageProxy.close()
            throw e
        }
        detect(bitmap, graphicOverlay, imageProxy.imageInfo.rotationDegrees) { imageProxy.close() }
    }

    /**
     * A frame that turns upright by rotating it rotationDegrees clockwise; results are in the
     * upright frame's coordinates. onDone runs when its detection has ended or it was dropped.
     */
    fun detect(frame: Bitmap, graphicOverlay: GraphicOverlay, rotationDegrees: Int = 0, onDone: () -> Unit = {}) {
        if (!active || cancelFlags.cancelled.get() || inDetection) {
            onDone()
            return
        }
        val frameStart = SystemClock.elapsedRealtime()
        val bitmap = frame.rotate(rotationDegrees)
        inDetection = true

        detect(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener(executor) { results ->
                val detectorMillis = SystemClock.elapsedRealtime() - frameStart
                if (active && !cancelFlags.cancelled.get()) {
                    graphicOverlay.clear()
                    processFrame(results, graphicOverlay, bitmap)
                    graphicOverlay.refresh()
                    record(SystemClock.elapsedRealtime() - frameStart, detectorMillis)
                }
            }
            .addOnFailureListener(executor) { e ->
                if (active && !cancelFlags.cancelled.get()) onFailure(e)
            }
            .addOnCompleteListener(executor) {
                inDetection = false
                onDone()
            }
    }

    private fun record(frameMillis: Long, detectorMillis: Long) {
        frameCount++
        framesInInterval++
        totalFrameMillis += frameMillis
        maxFrameMillis = maxOf(maxFrameMillis, frameMillis)
        minFrameMillis = minOf(minFrameMillis, frameMillis)
        totalDetectorMillis += detectorMillis
        maxDetectorMillis = maxOf(maxDetectorMillis, detectorMillis)
        minDetectorMillis = minOf(minDetectorMillis, detectorMillis)
    }

    private fun Bitmap.rotate(degrees: Int): Bitmap {
        if (degrees == 0) return this
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }
}
