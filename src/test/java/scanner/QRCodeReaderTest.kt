package scanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import app.camera.GraphicOverlay
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.text.internal.TextRegistrar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * What an app's merged manifest gives on a device: ML Kit's components, and CameraX's Camera2
 * implementation (with no camera under Robolectric).
 */
internal fun setUpVision(context: Context) {
    MlKitContext.initializeIfNeeded(context, listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), TextRegistrar()))
    runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
    ProcessCameraProvider.getInstance(context).get(30, TimeUnit.SECONDS)
}

/**
 * A 480x640 camera frame: grey background, with content as a QR code in the middle if given (in
 * ZXing's compact encoding, which mixes modes, if asked).
 */
internal fun qrFrame(content: String?, compact: Boolean = false): Bitmap {
    val frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    content ?: return frame
    val code = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300, mapOf(EncodeHintType.QR_COMPACT to compact))
    for (x in 0 until 300) for (y in 0 until 300) {
        frame.setPixel(90 + x, 170 + y, if (code[x, y]) Color.BLACK else Color.WHITE)
    }
    return frame
}

@RunWith(RobolectricTestRunner::class)
class QRCodeReaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val read = mutableListOf<ByteArray>()
    private val errors = mutableListOf<Exception>()
    private lateinit var detector: QRCodeDetector

    @Before
    fun setUp() {
        setUpVision(context)
        detector = QRCodeDetector(context, { read += it }, { errors += it })
    }

    private fun send(frame: Bitmap) {
        detector.detect(frame, GraphicOverlay(context))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun decodesTheCodeInAFrameOnceDetectionIsEnabled() {
        val payload = """{"requestId":"r-1","address":"a-2","sandbox":true}"""
        send(qrFrame(payload))
        assertEquals(0, read.size)

        detector.detectionEnabled = true
        send(qrFrame(null))
        assertEquals(0, read.size)
        send(qrFrame(payload))
        assertArrayEquals(payload.encodeToByteArray(), read.single())
        // One code per start: later frames are not read.
        send(qrFrame("another"))
        assertEquals(1, read.size)
        assertEquals(emptyList<Exception>(), errors)
    }

    @Test
    fun aCodeThatMixesModesIsReadWhole() {
        val link = "https://example.org/join?code=" + "7".repeat(29)
        detector.detectionEnabled = true
        send(qrFrame(link, compact = true))
        assertEquals(link, read.single().decodeToString())
    }
}
