package mrz

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import app.camera.CameraXController
import app.camera.GraphicOverlay
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import mrz.result.MrzResultCallback
import mrz.text.MrzTextProcessor
import org.jmrtd.lds.icao.MRZInfo

/**
 * Reads the machine-readable zone of a document with the back camera. Text is recognised in each
 * frame, but only read once MrzTimeoutTimer enables detection; the first zone whose check digits
 * all match is the result, and frames after it are not read.
 */
class MrzReader {
    internal var textProcessor: MrzTextProcessor? = null
    private var cameraXController: CameraXController? = null

    fun start(
        documentType: String,
        context: Context,
        lifecycleOwner: LifecycleOwner,
        overlay: GraphicOverlay,
        preview: PreviewView,
        onStatus: (MrzScanStatus) -> Unit,
        onError: (Exception) -> Unit,
        onCheckFailure: (MRZInfo) -> Unit,
        onResult: (String, MRZInfo, Bitmap) -> Unit,
    ) {
        onStatus(MrzScanStatus.Info)
        val processor = MrzTextProcessor(
            context, TextRecognizerOptions.DEFAULT_OPTIONS, documentType,
            object : MrzResultCallback {
                override fun onSuccess(mrz: String, mrzInfo: MRZInfo, bitmap: Bitmap?) {
                    textProcessor?.detectionEnabled = false
                    onResult(mrz, mrzInfo, bitmap ?: return)
                }

                override fun onCheckFailure(mrzInfo: MRZInfo) = onCheckFailure(mrzInfo)

                override fun onFailure(e: Exception) = onError(e)
            }
        )
        textProcessor = processor
        cameraXController = CameraXController(context, lifecycleOwner, preview, overlay, true).also {
            it.start(processor)
        }
    }

    fun stop() {
        textProcessor?.release()
        cameraXController?.cameraProvider?.unbindAll()
    }
}
