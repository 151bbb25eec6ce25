/*
 * Runs a head-movement liveness check: start() wires a camera controller and preview to a
 * face-tracking ChallengeDetector and routes its callbacks to the caller. Challenge failures and
 * successes pause detection through DelayTimer, which clears and later restores the processor's
 * running flag, while TimeoutTimer limits how long one challenge may stay unmet. The captured
 * frame is kept as JPEG bytes and handed to onResult once detection completes. start() must run
 * before the timer and shuffle helpers, since they touch the lateinit processor.
 */
package app.liveness

import android.content.Context
import app.camera.CameraController
import app.camera.CameraPreview
import app.camera.GraphicOverlay
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.models.Credential
import com.taldavex.sdk.utils.ImageUtil
import com.taldavex.sdk.utils.Utils
import liveness.ChallengeDetector

class FaceLivenessDetector {
    internal lateinit var faceDetectorProcessor: ChallengeDetector
    /**
     * JPEG bytes of the latest captured frame; onComplete only encodes its own bitmap when this is
     * still null.
     */
    private var imageData: ByteArray? = null
    internal var cameraView: CameraController? = null
    internal var sourcePreview: CameraPreview? = null

    // Null until start() has made the detector.
    internal val processor: ChallengeDetector?
        get() = if (::faceDetectorProcessor.isInitialized) faceDetectorProcessor else null

    /**
     * Created on each start(); stopTimer() checks initialization because it may be called before.
     */
    private lateinit var timeoutTimer: TimeoutTimer

    /**
     * Keeps the timeout timer from being restarted on every unmet-challenge update; cleared
     * whenever the timer is cancelled or finishes.
     */
    internal var timerRunning: Boolean = false

    fun start(
        context: Context,
        overlay: GraphicOverlay,
        sourcePreview: CameraPreview,
        onStatusUpdated: (DetectorStatus) -> Unit,
        onChallengeChanged: (ChallengeType?) -> Unit,
        onError: (FailureReason) -> Unit,
        onResult: (ByteArray, List<Credential>) -> Unit,
    ) {
        this.sourcePreview = sourcePreview
        this.timeoutTimer = TimeoutTimer(this, onTimeout = onStatusUpdated)

        FrontCameraProbe()

        // A controller from an earlier start() is reused; one is only created when none exists,
        // including after a failed preview start reset it to null.
        if (this.cameraView == null) {
            cameraView = CameraController(context, overlay)
        }

        val isHardware = Utils.getDeviceHardwareInfo(context)

        cameraView?.also {
            it.start()
            it.hardwareInfo = isHardware
        }

        val optionBuilder = FaceDetectorOptions.Builder()
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
            .setPerformanceMode(if (isHardware) FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE else FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .enableTracking()

        faceDetectorProcessor = ChallengeDetector(context, optionBuilder.build())

        faceDetectorProcessor.onFrameCaptured = {
            it?.also { bitmap ->
                val resizedBitmap = ImageUtil.reduceImageSize(bitmap)
                imageData = Utils.getJpegData(resizedBitmap)
            }
        }

        faceDetectorProcessor.onComplete = {
            try {
                // A frame captured earlier takes precedence over the completion bitmap.
                if (it != null && imageData == null) {
                    val resizedBitmap = ImageUtil.reduceImageSize(it)
                    imageData = Utils.getJpegData(resizedBitmap)
                }

                onStatusUpdated(DetectorStatus.Passed)

                // onResult is skipped if no image was ever encoded, although Passed is still
                // reported.
                imageData?.also {
                    onResult(it, emptyList())
                }
            } catch (error: Exception) {
                SelfSDK.logDebug.invoke(error.stackTraceToString())
            }
        }

        faceDetectorProcessor.onError = {
            try {
                // A detector error releases the preview and stops the camera.
                this.sourcePreview?.release()
                cameraView?.stop()
            } catch (error: Exception) {
                SelfSDK.logDebug.invoke(error.stackTraceToString())
            }
        }

        faceDetectorProcessor.onChallengeUpdate = { challenge, success, error ->
            SelfSDK.logDebug.invoke("update challenge: $challenge $success $error")

            try {
                if (error != null) {
                    timeoutTimer.cancel()
                    this.timerRunning = false
                    onStatusUpdated(DetectorStatus.Error)

                    when (error) {
                        FailureReason.Timeout, FailureReason.FaceChanged -> {
                            // Detection pauses for 3 s, and the challenges are reordered (and the
                            // new face tracked) before it resumes.
                            startTimeoutTimer(delayMillis = 3_000L)
                            shuffleChallenges()
                        }
                        // A multiple-face or out-of-preview failure is only reported.
                        FailureReason.MultiFace, FailureReason.OutOfPreview -> {}
                    }

                    onError(error)
                } else {
                    // A met challenge pauses detection for 1 s and then advances to the next one;
                    // Passed is sent before the timeout timer is cancelled.
                    if (success) {
                        startTimeoutTimer(delayMillis = 1_000L) {
                            restartProcessor()
                        }
                        onStatusUpdated(DetectorStatus.Passed)
                        this.timeoutTimer.cancel()
                        this.timerRunning = false
                    } else {
                        onStatusUpdated(DetectorStatus.Info)

                        // The timeout timer starts only on the first unmet update while the
                        // processor is running, so updates during a DelayTimer pause do not start
                        // it.
                        if (!this.timerRunning) {
                            if (faceDetectorProcessor.running) {
                                this.timeoutTimer.start()
                                this.timerRunning = true
                            }
                        }
                    }

                    onChallengeChanged(challenge)
                }
            } catch (error: Exception) {
                SelfSDK.logDebug.invoke(error.stackTraceToString())
            }
        }

        try {
            cameraView?.also {
                it.update(faceDetectorProcessor)
            }

            this.sourcePreview?.also {
                it._overlay = overlay
                it._source = cameraView
                // The start is requested only when a controller exists.
                if (cameraView != null) {
                    it._startRequested = true
                    it.startPreview()
                }
            }
        } catch (error: Exception) {
            SelfSDK.logDebug.invoke(error.stackTraceToString())
            // If wiring the preview fails, the camera is stopped and the controller dropped so a
            // later start() builds a new one.
            try {
                cameraView?.stop()
            } catch (error: Exception) {
                SelfSDK.logDebug.invoke(error.stackTraceToString())
            }
            cameraView = null
        }
    }

    internal fun startTimeoutTimer(delayMillis: Long, callback: (() -> Unit)? = null) {
        // Clears running so frames stop being processed until DelayTimer finishes and sets it
        // back; earlier delay timers are not cancelled, so the first to finish resumes processing.
        faceDetectorProcessor.running = false
        DelayTimer(delayMillis, this, callback).start()
    }

    internal fun shuffleChallenges() {
        val challenges = listOf(
            ChallengeType.LookUp,
            ChallengeType.LookDown,
            ChallengeType.TurnLeft,
            ChallengeType.TurnRight
        )

        // The four directional challenges go to reset in random order, and the flag is cleared so
        // the next unmet update starts the timeout timer again.
        faceDetectorProcessor.reset(challenges.shuffled())
        timerRunning = false
    }

    /** Ends the timeout loop: challenge updates are dropped and the running timer is cancelled. */
    internal fun stopTimer() {
        processor?.onChallengeUpdate = null
        if (::timeoutTimer.isInitialized) timeoutTimer.cancel()
    }

    private fun restartProcessor() {
        faceDetectorProcessor.advanceChallenge()
    }
}
