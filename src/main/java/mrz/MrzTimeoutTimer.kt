package mrz

import android.os.CountDownTimer

/**
 * Gives the user time to hold the document in view: the reader's text is read only once the
 * delay elapses, then the optional callback runs. Ticks are ignored.
 */
class MrzTimeoutTimer(
    millis: Long,
    private val mrzReader: MrzReader,
    private val callback: (() -> Unit)? = null,
) : CountDownTimer(millis, 500L) {
    override fun onTick(millisUntilFinished: Long) {
        // no-op
    }

    override fun onFinish() {
        mrzReader.textProcessor?.detectionEnabled = true
        callback?.invoke()
    }
}
