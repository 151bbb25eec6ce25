package capture

import android.os.CountDownTimer

/**
 * Gives the user time to hold the card in view: frames are searched for the card only once the
 * delay elapses. Ticks are ignored.
 */
class CaptureTimer(
    private val documentCapture: DocumentCapture,
) : CountDownTimer(3_000L, 500L) {
    override fun onTick(millisUntilFinished: Long) {
        // no-op
    }

    override fun onFinish() {
        documentCapture.detector?.detectionEnabled = true
    }
}
