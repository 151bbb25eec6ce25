package mrz.text

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import app.camera.BaseDetector
import app.camera.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import mrz.result.MrzResultCallback
import mrz.result.MrzResultParser

class MrzTextProcessor(
    context: Context,
    textRecognizerOptions: TextRecognizerOptions,
    val documentType: String,
    val mrzCallback: MrzResultCallback
) : BaseDetector(context) {

    val textRecognizer: TextRecognizer =
        TextRecognition.getClient(textRecognizerOptions)

    var detectionEnabled = false

    fun release() {
        cancelFlags.cancelled.set(true)
        cancelled = true
        retryCount = 0

        lastStart = 0L
        lastEnd = 0L
        minTime = Long.MAX_VALUE
        startTime = 0L
        endTime = 0L
        deadline = Long.MAX_VALUE

        cancellationToken.cancel()

        // The recognizer is closed last, after the state reset and cancellation; since
        // textRecognizer is a val, a released instance has no recognizer to reuse.
        textRecognizer.close()
    }

    override fun processImage(image: InputImage): Task<Text> =
        textRecognizer.process(image)

    override fun handleFailure(e: Exception) {
        Log.w("TextRecProcessor", "Text detection failed: $e")

        // On failure, log and then invoke callback
        Log.e(
            "MRZReader",
            "onFailure",
            e
        )
        // Failures go to the callback; the parser is never called for them.
        mrzCallback.onFailure(e)
    }

    override fun handleResults(results: Any, graphicOverlay: GraphicOverlay, bitmap: Bitmap?) {

        val text = results as Text
        // Recognized text is dropped while detectionEnabled is false, so frames finished before it
        // is set never reach the parser or the callback.
        if(!detectionEnabled) return
        MrzResultParser.parse(
            bitmap,
            documentType,
            text,
            mrzCallback
        )

    }
}
