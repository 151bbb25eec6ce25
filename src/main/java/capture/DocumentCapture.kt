package capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import app.camera.BaseDetector
import app.camera.CameraXController
import app.camera.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.taldavex.sdk.SelfSDK
import kotlin.math.abs

/**
 * Captures an identity card with the back camera. Frames are searched once CaptureTimer enables
 * detection; the first frame with the whole card in it gives the result, the frame and the card
 * cropped out of it, and frames after it are not searched. In dev mode the card found in each
 * frame is outlined on the overlay.
 */
class DocumentCapture {
    internal var detector: DocumentDetector? = null
    private var cameraXController: CameraXController? = null

    fun start(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        graphicOverlay: GraphicOverlay,
        cameraPreview: PreviewView,
        devMode: Boolean,
        onCaptureStatus: (CaptureState) -> Unit,
        onCapture: (original: Bitmap, cropped: Bitmap) -> Unit,
    ) {
        onCaptureStatus(CaptureState.Info)
        val documentDetector = DocumentDetector(context, devMode, onCapture) { e ->
            SelfSDK.logDebug("capture failed: $e")
            onCaptureStatus(CaptureState.Error)
        }
        detector = documentDetector
        cameraXController = CameraXController(context, lifecycleOwner, cameraPreview, graphicOverlay, true).also {
            it.start(documentDetector)
        }
    }

    fun stop() {
        detector?.release()
        cameraXController?.cameraProvider?.unbindAll()
    }
}

internal class DocumentDetector(
    context: Context,
    private val devMode: Boolean,
    private val onCapture: (Bitmap, Bitmap) -> Unit,
    private val onError: (Exception) -> Unit,
) : BaseDetector<Rect?>(context) {

    var detectionEnabled = false

    override fun detect(image: InputImage): Task<Rect?> = try {
        Tasks.forResult(findCard(image.bitmapInternal!!))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun processFrame(results: Rect?, graphicOverlay: GraphicOverlay, image: Bitmap?) {
        if (results == null || image == null) return
        if (devMode) graphicOverlay.add(CardGraphic(graphicOverlay, results))
        if (!detectionEnabled) return
        detectionEnabled = false
        onCapture(image, Bitmap.createBitmap(image, results.left, results.top, results.width(), results.height()))
    }

    override fun onFailure(e: Exception) = onError(e)

    fun release() {
        cancelFlags.cancelled.set(true)
        active = false
        timer.cancel()
    }

    private class CardGraphic(overlay: GraphicOverlay, private val bounds: Rect) : GraphicOverlay.Graphic(overlay) {
        private val paint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f
            color = Color.GREEN
        }

        override fun draw(canvas: Canvas) {
            canvas.drawRect(
                translateX(bounds.left.toFloat()), translateY(bounds.top.toFloat()),
                translateX(bounds.right.toFloat()), translateY(bounds.bottom.toFloat()), paint
            )
        }
    }

    companion object {
        /**
         * The card's bounds in frame, or null: the region whose brightness stands apart from the
         * background seen along the frame's edges, sampled on a grid about 100 cells across. It is
         * a card when it lies wholly inside the frame, covers a sixth of it or more, is mostly
         * filled, and has about the shape of an ID-1 card (85.6 x 54 mm, 1.59 : 1).
         */
        fun findCard(frame: Bitmap): Rect? {
            val step = maxOf(1, minOf(frame.width, frame.height) / 100)
            val cols = frame.width / step
            val rows = frame.height / step
            val pixels = IntArray(frame.width * frame.height)
            frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
            val luma = IntArray(cols * rows) { i ->
                val p = pixels[(i / cols) * step * frame.width + (i % cols) * step]
                (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
            }
            val edge = luma.indices.filter { it / cols == 0 || it / cols == rows - 1 || it % cols == 0 || it % cols == cols - 1 }
            val background = edge.sumOf { luma[it] } / edge.size
            val card = BooleanArray(luma.size) { abs(luma[it] - background) > 40 }

            // Rows and columns crossing the card hold many of its cells; stray cells elsewhere do not.
            fun IntArray.span(): IntRange? {
                val limit = max() / 2
                return if (limit == 0) null else indexOfFirst { it > limit }..indexOfLast { it > limit }
            }
            val ys = IntArray(rows) { r -> (0 until cols).count { card[r * cols + it] } }.span() ?: return null
            val xs = IntArray(cols) { c -> (0 until rows).count { card[it * cols + c] } }.span() ?: return null
            if (ys.first == 0 || xs.first == 0 || ys.last == rows - 1 || xs.last == cols - 1) return null

            val cells = ys.count() * xs.count()
            val filled = ys.sumOf { r -> xs.count { card[r * cols + it] } }
            val ratio = maxOf(xs.count(), ys.count()).toFloat() / minOf(xs.count(), ys.count())
            if (cells * 6 < cols * rows || filled * 10 < cells * 6 || ratio !in 1.3f..1.9f) return null
            return Rect(xs.first * step, ys.first * step, (xs.last + 1) * step, (ys.last + 1) * step)
        }
    }
}
