package scanner

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import app.camera.BaseDetector
import app.camera.CameraXController
import app.camera.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.ResultMetadataType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.common.StringUtils

/**
 * Reads a QR code with the back camera. Frames are decoded once QRReaderTimeout enables detection;
 * the first code read is the result, and frames after it are not read.
 */
class QRCodeReader {
    internal var detector: QRCodeDetector? = null
    private var cameraXController: CameraXController? = null

    fun start(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        graphicOverlay: GraphicOverlay,
        previewView: PreviewView,
        onStatusChange: (QRScanState) -> Unit,
        onError: (Any?) -> Unit,
        onQRCode: (ByteArray) -> Unit,
    ) {
        onStatusChange(QRScanState.Info)
        val qrDetector = QRCodeDetector(context, onQRCode) { e ->
            onStatusChange(QRScanState.Error)
            onError(e)
        }
        detector = qrDetector
        cameraXController = CameraXController(context, lifecycleOwner, previewView, graphicOverlay, false).also {
            it.start(qrDetector)
        }
    }

    fun stop() {
        detector?.release()
        cameraXController?.cameraProvider?.unbindAll()
    }
}

/**
 * Decodes the QR code in a frame with ZXing. A frame without a readable code gives null.
 */
internal class QRCodeDetector(
    context: Context,
    private val onQRCode: (ByteArray) -> Unit,
    private val onError: (Exception) -> Unit,
) : BaseDetector<ByteArray?>(context) {

    var detectionEnabled = false

    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    override fun detect(image: InputImage): Task<ByteArray?> = try {
        val frame = image.bitmapInternal!!
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        val source = RGBLuminanceSource(frame.width, frame.height, pixels)
        val result = com.google.zxing.qrcode.QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
        // Byte-mode content is handed over as the bytes encoded when it makes up the whole text;
        // other modes, and codes that mix modes, as their text.
        @Suppress("UNCHECKED_CAST")
        val segments = (result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as? List<ByteArray>)
            ?.takeIf { all -> all.joinToString("") { String(it, StringUtils.guessCharset(it, hints)) } == result.text }
        Tasks.forResult(segments?.reduce { all, segment -> all + segment } ?: result.text.encodeToByteArray())
    } catch (e: ReaderException) {
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun processFrame(results: ByteArray?, graphicOverlay: GraphicOverlay, image: Bitmap?) {
        if (!detectionEnabled || results == null) return
        detectionEnabled = false
        onQRCode(results)
    }

    override fun onFailure(e: Exception) = onError(e)

    fun release() {
        cancelFlags.cancelled.set(true)
        active = false
        timer.cancel()
    }
}
