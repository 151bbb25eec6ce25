/*
 * Counts down once for the given delay, ignoring ticks, then sets the detector's processor running
 * again before invoking the optional callback.
 */
package app.liveness

import android.os.CountDownTimer

internal class DelayTimer(
    millisInFuture: Long,
    private val detector: FaceLivenessDetector,
    private val callback: (() -> Unit)?,
) : CountDownTimer(millisInFuture, 500L) {
    override fun onTick(millisUntilFinished: Long) {
        // no-op
    }

    override fun onFinish() {
        detector.faceDetectorProcessor.running = true
        callback?.invoke()
    }
}
