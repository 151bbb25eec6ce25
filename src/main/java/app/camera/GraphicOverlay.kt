package app.camera

import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * A view drawn over the camera preview that holds the graphics of the latest frame. Graphics give
 * their positions in the coordinates of the analysed image; setPreviewSize tells the overlay that
 * image's size, and the image is mapped onto the view the way the preview fills it (scaled to
 * cover the view, centred, mirrored for a front camera).
 */
class GraphicOverlay(context: Context) : View(context) {
    private val lock = Any()
    private val graphics = ArrayList<Graphic>()

    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false
    private var scaleFactor = 1f
    private var postScaleWidthOffset = 0f
    private var postScaleHeightOffset = 0f

    /**
     * One item drawn on the overlay. The helpers map image coordinates to view coordinates.
     */
    abstract class Graphic(protected val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)

        fun scale(imagePixels: Float): Float = imagePixels * overlay.scaleFactor

        fun translateX(x: Float): Float =
            if (overlay.isImageFlipped) {
                overlay.width - (scale(x) - overlay.postScaleWidthOffset)
            } else {
                scale(x) - overlay.postScaleWidthOffset
            }

        fun translateY(y: Float): Float = scale(y) - overlay.postScaleHeightOffset
    }

    fun clear() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(lock) { graphics.add(graphic) }
    }

    fun setPreviewSize(width: Int, height: Int, isFacingFront: Boolean) {
        synchronized(lock) {
            imageWidth = width
            imageHeight = height
            isImageFlipped = isFacingFront
            updateTransformation()
        }
        postInvalidate()
    }

    fun refresh() {
        postInvalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        synchronized(lock) { updateTransformation() }
    }

    private fun updateTransformation() {
        if (width <= 0 || height <= 0 || imageWidth <= 0 || imageHeight <= 0) return

        val viewAspectRatio = width.toFloat() / height
        val imageAspectRatio = imageWidth.toFloat() / imageHeight
        postScaleWidthOffset = 0f
        postScaleHeightOffset = 0f
        if (viewAspectRatio > imageAspectRatio) {
            // The image is taller than the view: it fills the width and is cropped top and bottom.
            scaleFactor = width.toFloat() / imageWidth
            postScaleHeightOffset = (width.toFloat() / imageAspectRatio - height) / 2
        } else {
            // The image is wider than the view: it fills the height and is cropped left and right.
            scaleFactor = height.toFloat() / imageHeight
            postScaleWidthOffset = (height.toFloat() * imageAspectRatio - width) / 2
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            for (graphic in graphics) {
                graphic.draw(canvas)
            }
        }
    }
}
