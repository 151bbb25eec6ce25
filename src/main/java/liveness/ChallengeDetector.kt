/*
 * Runs face liveness challenges (smile, blink, head turns, looking up or down) over camera frames,
 * using ML Kit face detection. detect hands each image to the ML Kit detector, and processFrame
 * receives the faces found. processFrame draws each face with a FaceGraphic whose callback stores
 * the preview size and face bounds. It then locks onto one tracking id, captures a single neutral
 * frame and checks the current challenge in state. Passes go into challengeResults, keyed by
 * challenge name, and are announced through onChallengeUpdate. advanceChallenge then moves to the
 * next challenge that has not passed, or ends the run with Done and onComplete; reset(challenges)
 * must run first so that the results map has its keys.
 */
package liveness

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.camera.BaseDetector
import app.camera.GraphicOverlay
import app.liveness.ChallengeType
import app.liveness.FailureReason
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.taldavex.kmp.TimeUtils
import com.taldavex.sdk.SelfSDK

class ChallengeDetector(context: Context, options: FaceDetectorOptions?, ) : BaseDetector<List<Face>>(context) {

    /**
     * Called with the frame that passed the neutral-pose check, at most once per
     * reset(challenges).
     */
    var onFrameCaptured: ((Bitmap?) -> Unit)? = null
    /**
     * Receives lastBitmap, the last frame seen while running, once advanceChallenge reaches Done.
     */
    var onComplete: ((Bitmap?) -> Unit)? = null
    var onError: ((Exception) -> Unit)? = null
    /**
     * Arguments are the current challenge, whether it has just passed, and a failure reason or
     * null.
     */
    var onChallengeUpdate: ((ChallengeType?, Boolean, FailureReason?) -> Unit)? = null

    /**
     * When false, processFrame still draws faces but skips face tracking, capture and every
     * challenge check.
     */
    var running: Boolean = false

    private val faceDetector: FaceDetector

    /**
     * advanceChallenge finishes the run once this many entries in challengeResults are true, so
     * with 1 the first passed challenge ends it.
     */
    private val requiredPasses = 1

    /**
     * Filled by advanceChallenge with TurnLeft or TurnRight when the current one has passed, and
     * cleared when the run completes.
     */
    val completedTurns = ArrayList<ChallengeType>()
    /**
     * Keyed by ChallengeType.name; mutableMapOf keeps insertion order, so the order given to
     * reset(challenges) is the order advanceChallenge walks.
     */
    val challengeResults: MutableMap<String, Boolean> = mutableMapOf()

    /**
     * Holds the current challenge type plus the p1/p2/p3 flags and the two angle lists used by
     * checkPitch and checkYaw; the code calls clear() whenever it changes the type or a check
     * fails.
     */
    private val state = ChallengeState()

    /**
     * -1 means no face locked yet; the first face with a tracking id sets it.
     */
    private var trackedFaceId = -1

    /**
     * Set by reset(challenges) and cleared once a neutral frame has been handed to
     * onFrameCaptured.
     */
    var capturePending : Boolean = false
    /**
     * Updated for every face processed while running, and passed to onComplete.
     */
    private var lastBitmap : Bitmap? = null

    /**
     * Filled from the FaceGraphic callback, in the units that callback reports. Until the first
     * report all six are 0, and every in-bounds test passes then, since 0 < 0 and 0 > 0 are both
     * false.
     */
    private var boundsLeft : Float = 0f
    private var boundsRight : Float = 0f
    private var boundsTop : Float = 0f
    private var boundsBottom : Float = 0f
    private var previewWidth : Int = 0
    private var previewHeight : Int = 0

    /**
     * Called from each FaceGraphic's callback, so with several faces the values come from
     * whichever face reported last.
     */
    private fun setBounds(
        previewWidth: Int,
        previewHeight: Int,
        boundsLeft: Float,
        boundsRight: Float,
        boundsTop: Float,
        boundsBottom: Float,
    ) {
        this.previewWidth = previewWidth
        this.previewHeight = previewHeight
        this.boundsLeft = boundsLeft
        this.boundsRight = boundsRight
        this.boundsTop = boundsTop
        this.boundsBottom = boundsBottom
    }
    /**
     * Reports the current challenge as in progress with no failure reason.
     */
    private fun notifyState() {
        this.onChallengeUpdate?.invoke(state.type, false, null)
    }


    /**
     * Without options, classification is turned on because the smile and eye-open probabilities
     * come from it. Tracking is turned on because trackingId, used for the face-change check,
     * needs it.
     */
    init {
        val actualOptions = options ?: FaceDetectorOptions.Builder()
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .enableTracking()
                .build()
        faceDetector = FaceDetection.getClient(actualOptions)
        SelfSDK.logDebug("Face detector options: $actualOptions")

    }

    /**
     * Stops detection: sets the inherited cancel flag, resets the inherited frame and detector
     * timing statistics, cancels the timer and closes the ML Kit detector. faceDetector is a val
     * and is never rebuilt, so later calls to detect use the closed client.
     */
    fun reset() {
        cancelFlags.cancelled.set(true)
        active = true
        frameCount = 0
        totalFrameMillis = 0L
        maxFrameMillis = 0L
        minFrameMillis = Long.MAX_VALUE
        totalDetectorMillis = 0L
        maxDetectorMillis = 0L
        minDetectorMillis = Long.MAX_VALUE
        timer.cancel()
        faceDetector.close()
    }

    /**
     * Starts a run of these challenges in this order: all still to do, the first one current, the
     * next face seen tracked afresh, and one neutral frame to capture.
     */
    fun reset(challenges: List<ChallengeType>) {
        challengeResults.clear()
        // Every challenge starts as not passed; a repeated type keeps a single key at its first
        // position.
        challenges.forEach { challengeResults[it.name] = false }
        completedTurns.clear()
        // An empty list leaves the type as None and the map empty, and advanceChallenge then finds
        // nothing to move to.
        state.type = challenges.firstOrNull() ?: ChallengeType.None
        state.clear()
        trackedFaceId = -1
        capturePending = true
    }

    /**
     * Returns the ML Kit task; processFrame and onFailure override the BaseDetector hooks for its
     * two outcomes.
     */
    override fun detect(image: InputImage): Task<List<Face>> {
        return faceDetector.process(image)
    }

    /**
     * Time of the last frame whose smile probability was below 0.2; 0 means no such frame counts,
     * and reset(challenges) does not touch it.
     */
    private var smileStartMillis: Long = 0
    /**
     * Time of the last frame with both eyes below 0.3 open probability; reset(challenges) does not
     * touch it either.
     */
    private var eyesClosedStartMillis: Long = 0

    /**
     * True when the first value is beyond firstThreshold on one side and the last value is short
     * of secondThreshold. For example, [6, 12, 28] with (5, 30) gives 6 > 5 and 28 < 30, so true.
     * A value exactly on a threshold matches neither clause.
     */
    private fun ArrayList<Float>.crossedThresholds(firstThreshold: Float, secondThreshold: Float): Boolean {
        val numbers = this

        if (numbers.isEmpty()) return false // Safety check for empty arrays

        val firstNumber = numbers.first()
        val lastNumber = numbers.last()

        return (firstNumber > firstThreshold && lastNumber < secondThreshold) ||
                (firstNumber < firstThreshold && lastNumber > secondThreshold)
    }


    /**
     * Mean absolute difference between neighbours, e.g. [0, 2, 6] gives (2 + 4) / 2 = 3.
     */
    private fun ArrayList<Float>.averageStep(): Float? {
        val numbers = this
        if (numbers.size < 2) return null // Ensure at least two numbers exist for comparison

        var totalDifference = 0f
        for (i in 1 until numbers.size) {
            totalDifference += kotlin.math.abs(numbers[i] - numbers[i - 1])
        }

        return totalDifference / (numbers.size - 1) // Average step size
    }


    /**
     * Tracks one up-and-back head movement on the pitch angle across frames. It returns true only
     * on the frame where the completed movement meets the checks at the end. Progress lives in
     * state, so it builds up over calls until state.clear() runs.
     */
    private fun checkPitch(challenge: ChallengeType, face: Face, firstThreshold: Float, secondThreshold: Float, push: Boolean): Boolean {


        // Only the vertical bounds are checked here, while Smile and Blink check all four edges.
        // Leaving the preview returns false but keeps the progress made so far.
        val inBounds = !((boundsTop < 0) || (boundsBottom > previewHeight))

        if (inBounds) {
            if (push) notifyState()
        } else {
            if (push) onChallengeUpdate?.invoke(state.type, false, FailureReason.OutOfPreview)
            return false
        }

        if (firstThreshold == secondThreshold) {
            SelfSDK.logDebug("Error: p1Threshold and p2Threshold cannot be the same!")
            return false
        }

        // Any other challenge returns false without touching state.
        val angle = when (challenge) {
            ChallengeType.LookUp, ChallengeType.LookDown -> face.headEulerAngleX
            else -> return false
        }

        SelfSDK.logDebug("angle: $angle - p1Threshold:$firstThreshold - p2Threshold:$secondThreshold")

        // when takes only the first matching branch. p1 is the angle beyond firstThreshold, p2 is
        // beyond secondThreshold, and p3 is back beyond firstThreshold. Angles between the two are
        // sampled into p1p2Values on the way out and into p2p3Values on the way back.
        if (firstThreshold > secondThreshold) {
            // Descending thresholds: P1 -> P2 -> P3
            when {
                angle > firstThreshold && !state.p1Detected -> {
                    SelfSDK.logDebug("Detected p1")
                    state.p1Detected = true
                }

                angle in secondThreshold..firstThreshold && state.p1Detected && !state.p2Detected -> {
                    // A sample is kept only if it differs by more than 1 from the previous one,
                    // which drops repeated near-still frames. The first sample is compared with 0,
                    // so a first angle within 1 of 0 is skipped.
                    if (kotlin.math.abs((state.p1p2Values.lastOrNull() ?: 0f) - angle) > 1.0f) {
                        SelfSDK.logDebug("Writing to p1p2Array: $angle.")
                        state.p1p2Values.add(angle)
                    }
                }

                angle < secondThreshold && state.p1Detected && !state.p2Detected -> {
                    SelfSDK.logDebug("Detected p2")
                    state.p2Detected = true
                }

                angle in secondThreshold..firstThreshold && state.p1Detected && state.p2Detected && !state.p3Detected -> {
                    if (kotlin.math.abs((state.p2p3Values.lastOrNull() ?: 0f) - angle) > 1.0f) {
                        SelfSDK.logDebug("Writing to p2p3Array: $angle.")
                        state.p2p3Values.add(angle)
                    }
                }

                angle > firstThreshold && state.p2Detected && !state.p3Detected -> {
                    SelfSDK.logDebug("Detected p3")
                    state.p3Detected = true
                }
            }
        } else {
            // Ascending thresholds: P1 -> P2 -> P3
            when {
                angle < firstThreshold && !state.p1Detected -> {
                    SelfSDK.logDebug("Detected p1")
                    state.p1Detected = true
                }

                angle in firstThreshold..secondThreshold && state.p1Detected && !state.p2Detected -> {
                    if (kotlin.math.abs((state.p1p2Values.lastOrNull() ?: 0f) - angle) > 1.0f) {
                        SelfSDK.logDebug("Writing to p1p2Array: $angle.")
                        state.p1p2Values.add(angle)
                    }
                }

                angle > secondThreshold && state.p1Detected && !state.p2Detected -> {
                    SelfSDK.logDebug("Detected p2")
                    state.p2Detected = true
                }

                angle in firstThreshold..secondThreshold && state.p1Detected && state.p2Detected && !state.p3Detected -> {
                    if (kotlin.math.abs((state.p2p3Values.lastOrNull() ?: 0f) - angle) > 1.0f) {
                        SelfSDK.logDebug("Writing to p2p3Array: $angle.")
                        state.p2p3Values.add(angle)
                    }
                }

                angle < firstThreshold && state.p2Detected && !state.p3Detected -> {
                    SelfSDK.logDebug("Detected p3")
                    state.p3Detected = true
                }
            }
        }

        // Worked LookDown case with (0, -15): p1p2 = [-2, -6, -11] has average step 4.5 and p2p3 =
        // [-13, -7, -3] has 5. The sorted lists differ, and crossedThresholds gives -2 < 0 with
        // -11 > -15, then -13 > -15 with -3 < 0, so it passes.
        if (state.p3Detected) {
            // Check that the average step differences of both lists are not the same.
            val p1p2AverageStepDifference = state.p1p2Values.averageStep()
            val p2p3AverageStepDifference = state.p2p3Values.averageStep()
            // If both lists have fewer than two samples, both averages are null and compare equal,
            // so the check fails; equal averages from real samples fail as well.
            val areAvgDifferencesDistinct = p1p2AverageStepDifference != p2p3AverageStepDifference

            // Check that p1p2Array and p2p3Array do not contain the same values, regardless of order
            val areArraysNotIdentical = state.p1p2Values.sorted() != state.p2p3Values.sorted()

            // Check p1p2Array and p2p3Array values cross the threshold
            val arrayOneCrossedThreshold = state.p1p2Values.crossedThresholds(firstThreshold, secondThreshold)
            // The thresholds are swapped for the return leg because it runs from the second
            // threshold back towards the first.
            val arrayTwoCrossedThreshold = state.p2p3Values.crossedThresholds(secondThreshold, firstThreshold)
            val areArraysDirectionallyCorrect = arrayOneCrossedThreshold && arrayTwoCrossedThreshold

            // All conditions must be met to check if challenge passed
            return if (areArraysNotIdentical && areArraysDirectionallyCorrect && areAvgDifferencesDistinct) {
                SelfSDK.logDebug("Challenge ${state.type.name} result: PASS")
                true
            } else {
                SelfSDK.logDebug("Challenge ${state.type.name} result: FAIL did not pass. " +
                        "Arrays conditions not met. " +
                        "areArraysNotIdentical = $areArraysNotIdentical, " +
                        "areArraysDirectionallyCorrect = $areArraysDirectionallyCorrect, " +
                        "areAvgDifferencesDistinct = $areAvgDifferencesDistinct"
                )
                SelfSDK.logDebug("p1p2Array: ${state.p1p2Values}")
                SelfSDK.logDebug("p2p3Array: ${state.p2p3Values}")
                state.clear()
                false
            }
        } else {
            // Clears after more than 100 samples without reaching p3, so a stalled attempt starts
            // over.
            if (state.p1p2Values.size > 100 || state.p2p3Values.size > 100) {
                state.clear()
            }
        }

        return false
    }

    /**
     * Applies the same p1, p2, p3 state machine and pass checks as checkPitch, but to the yaw
     * angle headEulerAngleY. After a pass nothing clears state and every branch is then blocked,
     * so later in-bounds frames return true again until advanceChallenge changes the type.
     */
    private fun checkYaw(challenge: ChallengeType, face: Face, firstThreshold: Float, secondThreshold: Float, push: Boolean): Boolean {


        // As in checkPitch, only the top and bottom bounds are tested, even for left and right
        // turns.
        val inBounds = !((boundsTop < 0) || (boundsBottom > previewHeight))

        if (inBounds) {
            if (push) notifyState()
        } else {
            if (push) onChallengeUpdate?.invoke(state.type, false, FailureReason.OutOfPreview)
            return false
        }

        if (firstThreshold == secondThreshold) {
            SelfSDK.logDebug("Error: p1Threshold and p2Threshold cannot be the same!")
            return false
        }

        val angle = when (challenge) {
            ChallengeType.TurnLeft, ChallengeType.TurnRight -> face.headEulerAngleY
            else -> return false
        }

        SelfSDK.logDebug("angle: $angle - p1Threshold:$firstThreshold - p2Threshold:$secondThreshold")

        if (firstThreshold > secondThreshold) {
            // Descending thresholds: P1 -> P2 -> P3
            when {
                angle > firstThreshold && !state.p1Detected -> {
                    SelfSDK.logDebug("Detected p1")
                    state.p1Detected = true
                }

                angle in secondThreshold..firstThreshold && state.p1Detected && !state.p2Detected -> {
                    if (kotlin.math.abs((state.p1p2Values.lastOrNull() ?: 0f) - angle) > 1.0f) {
                        SelfSDK.logDebug("Writing to p1p2Array: $angle.")
                        state.p1p2Values.add(angle)
                    }
                }

                angle < secondThreshold && state.p1Detected && !state.p2Detected -> {
                    SelfSDK.logDebug("Detected p2")
                    state.p2Detected = true
                }

                angle in secondThreshold..firstThreshold && state.p1Detected && state.p2Detected && !state.p3Detected -> {
                    if (kotlin.math.abs((state.p2p3Values.lastOrNull() ?: 0f) - angle) > 1.0f) {
                        SelfSDK.logDebug("Writing to p2p3Array: $angle.")
                        state.p2p3Values.add(angle)
                    }
                }

                angle > firstThreshold && state.p2Detected && !state.p3Detected -> {
                    SelfSDK.logDebug("Detected p3")
                    state.p3Detected = true
                }
            }
        } else {
            // Ascending thresholds: P1 -> P2 -> P3
            when {
                angle < firstThreshold && !state.p1Detected -> {
                    SelfSDK.logDebug("Detected p1")
                    state.p1Detected = true
                }

                angle in firstThreshold..secondThreshold && state.p1Detected && !state.p2Detected -> {
                    if (kotlin.math.abs((state.p1p2Values.lastOrNull() ?: 0f) - angle) > 1.0f) {
                        SelfSDK.logDebug("Writing to p1p2Array: $angle.")
                        state.p1p2Values.add(angle)
                    }
                }

                angle > secondThreshold && state.p1Detected && !state.p2Detected -> {
                    SelfSDK.logDebug("Detected p2")
                    state.p2Detected = true
                }

                angle in firstThreshold..secondThreshold && state.p1Detected && state.p2Detected && !state.p3Detected -> {
                    if (kotlin.math.abs((state.p2p3Values.lastOrNull() ?: 0f) - angle) > 1.0f) {
                        SelfSDK.logDebug("Writing to p2p3Array: $angle.")
                        state.p2p3Values.add(angle)
                    }
                }

                angle < firstThreshold && state.p2Detected && !state.p3Detected -> {
                    SelfSDK.logDebug("Detected p3")
                    state.p3Detected = true
                }
            }
        }

        if (state.p3Detected) {
            // Check that the average step differences of both lists are not the same.
            val p1p2AverageStepDifference = state.p1p2Values.averageStep()
            val p2p3AverageStepDifference = state.p2p3Values.averageStep()
            val areAvgDifferencesDistinct = p1p2AverageStepDifference != p2p3AverageStepDifference

            // Check that p1p2Array and p2p3Array do not contain the same values, regardless of order
            val areArraysNotIdentical = state.p1p2Values.sorted() != state.p2p3Values.sorted()

            // Check p1p2Array and p2p3Array values cross the threshold
            val arrayOneCrossedThreshold = state.p1p2Values.crossedThresholds(firstThreshold, secondThreshold)
            val arrayTwoCrossedThreshold = state.p2p3Values.crossedThresholds(secondThreshold, firstThreshold)
            val areArraysDirectionallyCorrect = arrayOneCrossedThreshold && arrayTwoCrossedThreshold

            // All conditions must be met to check if challenge passed
            return if (areArraysNotIdentical && areArraysDirectionallyCorrect && areAvgDifferencesDistinct) {
                SelfSDK.logDebug("Challenge ${state.type.name} result: PASS")
                true
            } else {
                SelfSDK.logDebug("Challenge ${state.type.name} result: FAIL did not pass. " +
                        "Arrays conditions not met. " +
                        "areArraysNotIdentical = $areArraysNotIdentical, " +
                        "areArraysDirectionallyCorrect = $areArraysDirectionallyCorrect, " +
                        "areAvgDifferencesDistinct = $areAvgDifferencesDistinct"
                )
                SelfSDK.logDebug("p1p2Array: ${state.p1p2Values}")
                SelfSDK.logDebug("p2p3Array: ${state.p2p3Values}")
                state.clear()
                false
            }
        } else {
            if (state.p1p2Values.size > 100 || state.p2p3Values.size > 100) {
                state.clear()
            }
        }

        return false
    }

    /**
     * Called with the faces ML Kit found in one frame and the frame bitmap.
     */
    override fun processFrame(
        faces: List<Face>,
        graphicOverlay: GraphicOverlay,
        image : Bitmap?
    ) {

        // Every face is drawn whether or not a run is active.
        for (face in faces) {
            graphicOverlay.add(FaceGraphic(graphicOverlay, face) { previewWidth, previewHeight, boundsLeft, boundsRight, boundsTop, boundsBottom ->
                setBounds(
                    previewWidth,
                    previewHeight,
                    boundsLeft,
                    boundsRight,
                    boundsTop,
                    boundsBottom
                )
            })

            if (!running) continue
            lastBitmap = image

            // A face without a tracking id skips this check and is processed anyway.
            if (face.trackingId != null) {
                if (trackedFaceId == -1) {
                    trackedFaceId = face.trackingId!!
                }
                // A different tracking id reports FaceChanged and returns, dropping the remaining
                // faces of this frame; the lock is cleared only by reset(challenges).
                if (trackedFaceId != face.trackingId) {
                    onChallengeUpdate?.invoke(state.type, false, FailureReason.FaceChanged)
                    return
                }
            }

            // Captures one neutral frame: face fully in bounds, not smiling, both eyes open, and
            // pitch and yaw at most 5 either way. A missing probability counts as not smiling or
            // eyes open.
            // Clearing the flag limits this to one capture per request.
            if (capturePending) {
                val inBounds = !((boundsLeft < 0) || (boundsRight > previewWidth) || (boundsTop < 0) || (boundsBottom > previewHeight))

                if (inBounds && (face.smilingProbability ?: 0f) <= 0.8) {
                    if ((face.leftEyeOpenProbability ?: 1f) >= 0.8) {
                        if ((face.rightEyeOpenProbability ?: 1f) >= 0.8) {
                            if(kotlin.math.abs(face.headEulerAngleX) <= 5 && kotlin.math.abs(face.headEulerAngleY) <= 5){
                                capturePending = false
                                onFrameCaptured?.invoke(image)
                            }
                        }
                    }
                }
            }

            // Checks all four edges. Outside the preview it reports OutOfPreview, and inside it
            // reports progress and reads the smile probability.
            if (state.type == ChallengeType.Smile) {

                val inBounds = !((boundsLeft < 0) || (boundsRight > previewWidth) || (boundsTop < 0) || (boundsBottom > previewHeight))
                var complete = false

                if (inBounds) {
                    notifyState()

                    val smilingProbability = face.smilingProbability
                    if (smilingProbability != null && smilingProbability < 0.2) {
                        // Each clearly neutral frame restarts the smile window.
                        smileStartMillis = TimeUtils.now().toEpochMilliseconds()
                    }
                    if (smilingProbability != null && smilingProbability > 0.4) {
                        if (smilingProbability < 0.7) {
                            // Lingering in the 0.4 to 0.7 band for more than 500 ms after the last
                            // neutral frame sets the start to 0. The next check then sees a huge
                            // elapsed time, and a fresh neutral frame is needed.
                            if (TimeUtils.now().toEpochMilliseconds() - smileStartMillis > 500) {
                                smileStartMillis = 0
                            }
                        }
                    }
                    // Passes when the smile rises above 0.9 within 1000 ms of the last neutral
                    // frame. For example, 0.1 at t=0 then 0.95 at t=600 passes, but 0.1 at t=0,
                    // 0.5 at t=700 and 0.95 at t=800 does not.
                    if (smilingProbability != null && smilingProbability > 0.9) {
                        if (TimeUtils.now().toEpochMilliseconds() - smileStartMillis < 1000) {
                            complete = true
                        }
                    }
                }
                else
                {
                    onChallengeUpdate?.invoke(state.type, false, FailureReason.OutOfPreview)
                }

                if (complete) {
                    challengeResults["Smile"] = true
                    onChallengeUpdate?.invoke(state.type, true, null)
                }
            }

            if (state.type == ChallengeType.Blink) {
                val inBounds = !((boundsLeft < 0) || (boundsRight > previewWidth) || (boundsTop < 0) || (boundsBottom > previewHeight))
                var complete = false
                if (inBounds) {
                    notifyState()

                    val leftEyeOpenProbability = face.leftEyeOpenProbability
                    val rightEyeOpenProbability = face.rightEyeOpenProbability
                    // Both eyes must be under 0.3 on the same frame to mark them closed; a missing
                    // probability never counts.
                    if (leftEyeOpenProbability != null && leftEyeOpenProbability < 0.3) {
                        if (rightEyeOpenProbability != null && rightEyeOpenProbability < 0.3) {
                            eyesClosedStartMillis = TimeUtils.now().toEpochMilliseconds()
                        }
                    }
                    if (leftEyeOpenProbability != null && leftEyeOpenProbability > 0.9) {
                        if (rightEyeOpenProbability != null && rightEyeOpenProbability > 0.9) {
                            // Passes when both eyes read above 0.9 within 1000 ms of the last
                            // closed frame. For example, closed at t=0 and open at t=400 passes.
                            if (TimeUtils.now().toEpochMilliseconds() - eyesClosedStartMillis < 1000) {
                                complete = true
                            }
                        }
                    }
                }
                else
                {
                    onChallengeUpdate?.invoke(state.type, false, FailureReason.OutOfPreview)
                }

                if (complete) {
                    challengeResults["Blink"] = true
                    onChallengeUpdate?.invoke(state.type, true, null)
                }
            }

            // TurnLeft uses ascending yaw thresholds: start under 5, go past 30, then come back
            // under 5.
            if (state.type == ChallengeType.TurnLeft) {
                if(checkYaw(ChallengeType.TurnLeft, face, firstThreshold = 5f, secondThreshold = 30f, push = true)) {
                    challengeResults["TurnLeft"] = true
                    onChallengeUpdate?.invoke(state.type, true, null)
                }
            }

            if (state.type == ChallengeType.TurnRight) {
                // TurnRight uses descending thresholds: start above -5, go below -30, then come
                // back above -5.
                if(checkYaw(ChallengeType.TurnRight, face, firstThreshold = -5f, secondThreshold = -30.0f, push = true)) {
                    challengeResults["TurnRight"] = true
                    onChallengeUpdate?.invoke(state.type, true, null)
                }
            }
            if (state.type == ChallengeType.LookUp) {
                // LookUp uses ascending pitch thresholds: start under 5, go past 30, then come
                // back under 5.
                if(checkPitch(ChallengeType.LookUp, face, firstThreshold = 5f, secondThreshold = 30f, push = true)) {
                    challengeResults["LookUp"] = true
                    onChallengeUpdate?.invoke(state.type, true, null)
                }
            }
            if (state.type == ChallengeType.LookDown) {
                // LookDown uses descending thresholds: start above 0, go below -15, then come back
                // above 0.
                if(checkPitch(ChallengeType.LookDown, face, firstThreshold = 0f, secondThreshold = -15f, push = true)) {
                    challengeResults["LookDown"] = true
                    onChallengeUpdate?.invoke(state.type, true, null)
                }
            }
        }
    }

    /**
     * Logs the ML Kit failure and passes it on to onError.
     */
    override fun onFailure(e: Exception) {
        SelfSDK.logDebug("Face detection failed $e")
        onError?.invoke(e)
    }

    /**
     * Moves the run forward after a pass or a skip. It does nothing once the type is Done.
     */
    fun advanceChallenge() {
        // Records a passed turn before the completion check, so onComplete can still read
        // completedTurns before it is cleared.
        if (challengeResults[state.type.name] == true) {
            when (val t = state.type) {
                ChallengeType.TurnLeft, ChallengeType.TurnRight -> completedTurns.add(t)
                else -> Unit
            }
        }
        when (state.type) {
            ChallengeType.Done -> { /* do nothing, it's final */ }
            else -> {
                // Listeners get Done through onChallengeUpdate first and then the last frame
                // through onComplete.
                if (challengeResults.values.count { it } >= requiredPasses) {
                    state.type = ChallengeType.Done
                    state.clear()
                    onChallengeUpdate?.invoke(state.type, false, null)

                    onComplete?.invoke(lastBitmap)

                    completedTurns.clear()
                    return
                }
                // This search only runs while fewer than requiredPasses challenges have passed.
                // With keys [Blink, TurnLeft, Smile] and none passed, Blink moves to TurnLeft and
                // Smile wraps to Blink.
                val keys = challengeResults.keys.toList()
                // Start from the next challenge after current
                val startIndex = keys.indexOf(state.type.name) + 1
                var nextFailedKey: String? = null
                // Look for the next challenge that has not passed yet, after the current one.
                for (n in startIndex until keys.size) {
                    val key = keys[n]
                    if (challengeResults[key] == false) {
                        nextFailedKey = key
                        break
                    }
                }

                // Wrap-around: if not found, start again from beginning of keys
                if (nextFailedKey == null) {
                    // Finds the first key still false from the start; null means nothing is left,
                    // and the type stays unchanged.
                    val failedEntry = challengeResults.entries.firstOrNull { !it.value }
                    nextFailedKey = failedEntry?.key
                }
                SelfSDK.logDebug("next challenge: $nextFailedKey")
                if (nextFailedKey != null) {
                    state.type = ChallengeType.valueOf(nextFailedKey)
                    state.clear()
                    // The delayed notify runs on the main thread and reads state.type at that
                    // moment, not at posting time.
                    Handler(Looper.getMainLooper()).postDelayed({
                        notifyState()
                    }, 300);
                }
            }
        }
    }
}
