/*
 * Runs ML Kit text recognition on frames supplied through BaseDetector and passes each recognized
 * Text, with the frame bitmap and documentType, to MrzResultParser, which reports to mrzCallback.
 * Recognition failures go to the same callback. Results are parsed only while detectionEnabled is
 * true. release sets the cancel flag, resets the timing counters and closes the recognizer.
 */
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
) : BaseDetector<Text>(context) {

    val textRecognizer: TextRecognizer =
        TextRecognition.getClient(textRecognizerOptions)

    /**
     * Starts false, so processFrame discards every result until a caller turns it on.
     */
    var detectionEnabled = false

    fun release() {
        cancelFlags.cancelled.set(true)
        active = false
        frameCount = 0

        totalFrameMillis = 0L
        maxFrameMillis = 0L
        // Minimums restart at Long.MAX_VALUE so that the next measured frame becomes the new
        // minimum.
        minFrameMillis = Long.MAX_VALUE
        totalDetectorMillis = 0L
        maxDetectorMillis = 0L
        minDetectorMillis = Long.MAX_VALUE

        timer.cancel()

        textRecognizer.close()
    }

    override fun detect(image: InputImage): Task<Text> =
        textRecognizer.process(image)

    override fun onFailure(e: Exception) {
        Log.w("TextRecProcessor", "Text detection failed: $e")

        // On failure, log and then invoke callback
        Log.e(
            "MRZReader",
            "onFailure",
            e
        )
        mrzCallback.onFailure(e)
    }

    override fun processFrame(results: Text, graphicOverlay: GraphicOverlay, bitmap: Bitmap?) {

        val text = results
        // This check runs after recognition has finished, so turning detection off also stops
        // parsing of frames already in flight.
        if(!detectionEnabled) return
        MrzResultParser.parse(
            bitmap,
            documentType,
            text,
            mrzCallback
        )

    }
}
