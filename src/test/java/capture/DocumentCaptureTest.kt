/*
 * Tests document capture on synthetic frames: a dark banded table with, optionally, a light card
 * holding a dark photo block and six text lines. One test drives DocumentCapture end to end,
 * checking that no card is captured before CaptureTimer has run and that exactly one crop comes
 * back afterwards. The other calls DocumentDetector.findCard directly on card, empty, clipped,
 * square and strip frames.
 */
package capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.view.PreviewView
import androidx.test.core.app.ApplicationProvider
import app.camera.GraphicOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scanner.setUpVision
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class DocumentCaptureTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun Bitmap.fill(area: Rect, color: Int) =
        setPixels(IntArray(area.width() * area.height()) { color }, 0, area.width(), area.left, area.top, area.width(), area.height())

    /** A 480x640 frame of a dark table, darker towards the bottom, with a light card with a photo and lines of text, as far as it is in view. */
    private fun frame(card: Rect?): Bitmap {
        val frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        // Eight 80-pixel bands, from rgb(70,55,40) at the top down to rgb(42,34,40) at the bottom.
        for (band in 0 until 8) frame.fill(Rect(0, band * 80, 480, band * 80 + 80), Color.rgb(70 - band * 4, 55 - band * 3, 40))
        // A null card returns the bare table; intersect clips a card that runs past the frame, so
        // Rect(200,200,540,415) is drawn only up to x=480.
        val inside = Rect(card ?: return frame).apply { intersect(0, 0, 480, 640) }
        frame.fill(inside, Color.rgb(225, 228, 215))
        frame.fill(Rect(inside.left + 12, inside.top + 40, inside.left + 92, inside.top + 140), Color.rgb(50, 40, 35))
        for (line in 0 until 6) frame.fill(Rect(inside.left + 110, inside.top + 40 + line * 22, inside.right - 20, inside.top + 46 + line * 22), Color.DKGRAY)
        return frame
    }

    /**
     * Each edge may differ by up to 4 pixels; the failure message shows the rectangle that was
     * found.
     */
    private fun assertNear(expected: Rect, found: Rect?) =
        assertTrue("$found", found != null && listOf(expected.left - found.left, expected.top - found.top, expected.right - found.right, expected.bottom - found.bottom).all { abs(it) <= 4 })

    @Test
    fun capturesTheCardOnceItsTimerHasRun() {
        setUpVision(context)
        val capture = DocumentCapture()
        val statuses = mutableListOf<CaptureState>()
        val captured = mutableListOf<Pair<Bitmap, Bitmap>>()
        val overlay = GraphicOverlay(context)
        val preview = PreviewView(context).apply { layout(0, 0, 1080, 1920) }
        capture.start(context, Robolectric.setupActivity(ComponentActivity::class.java), overlay, preview, false, { statuses += it }) { original, cropped ->
            captured += original to cropped
        }
        // Idling the main looper after detect lets anything it posted there run before the
        // assertions.
        fun send(frame: Bitmap) {
            capture.detector!!.detect(frame, overlay)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val card = Rect(70, 200, 410, 415)
        send(frame(card))
        assertEquals(0, captured.size)

        CaptureTimer(capture).start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        send(frame(null))
        assertEquals(0, captured.size)
        val withCard = frame(card)
        send(withCard)
        send(frame(card))
        // Two card frames follow the timer, but only one capture is made, and it is of the first
        // one, withCard.
        val (original, cropped) = captured.single()
        assertEquals(withCard, original)
        // Only the sizes are compared, with both rectangles placed at the origin: the crop should
        // be about 340x215, the card's size.
        assertNear(Rect(0, 0, card.width(), card.height()), Rect(0, 0, cropped.width, cropped.height))
        // Eight pixels in from the crop's top-right corner is card background: the photo sits at
        // the left, and the text starts 40 pixels down.
        assertEquals(Color.rgb(225, 228, 215), cropped.getPixel(cropped.width - 8, 8))
        assertEquals(listOf(CaptureState.Info), statuses)
        capture.stop()
    }

    @Test
    fun findsOnlyAWholeCardShapedRegion() {
        // A 215x340 card, the same shape as the 340x215 card but upright, is found within 4
        // pixels.
        assertNear(Rect(50, 120, 265, 460), DocumentDetector.findCard(frame(Rect(50, 120, 265, 460))))
        // An empty table, a card running off the frame, a square and a strip.
        assertNull(DocumentDetector.findCard(frame(null)))
        assertNull(DocumentDetector.findCard(frame(Rect(200, 200, 540, 415))))
        assertNull(DocumentDetector.findCard(frame(Rect(90, 170, 390, 470))))
        assertNull(DocumentDetector.findCard(frame(Rect(40, 280, 440, 360))))
    }
}
