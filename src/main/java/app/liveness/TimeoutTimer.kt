/*
 * Gives a challenge 20 seconds; on expiry it clears the detector's timer flag, reports Error,
 * pauses detection for 500 ms, then advances the detector to its next challenge.
 */
package app.liveness

import android.os.CountDownTimer

internal class TimeoutTimer(
    private val detector: FaceLivenessDetector,
    private val onTimeout: ((DetectorStatus) -> Unit)?,
) : CountDownTimer(20_000L, 1_000L) {
    override fun onTick(millisUntilFinished: Long) {
        // no-op
    }

    override fun onFinish() {
        detector.timerRunning = false
        onTimeout?.invoke(DetectorStatus.Error)
        detector.startTimeoutTimer(delayMillis = 500L) {
            retryDetection(detector)
        }
    }

    companion object {
        private fun retryDetection(detector: FaceLivenessDetector) {
            detector.faceDetectorProcessor.advanceChallenge()
        }
    }
}
