/*
 * Feeds ChallengeDetector hand-made faces frame by frame through processFrame and records every
 * challenge update it reports. Each test builds a detector with a challenge list. It then checks
 * which challenges were reported as passed, which failure reasons came out and, in the last test,
 * which frames were captured and which one completed the run. Head moves come from passingMoves, a
 * map from each move challenge to its list of angles, which RestoreFlowTest also uses.
 */
package liveness

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.camera.GraphicOverlay
import app.camera.passingMoves
import app.liveness.ChallengeType
import app.liveness.ChallengeType.Blink
import app.liveness.ChallengeType.Done
import app.liveness.ChallengeType.LookDown
import app.liveness.ChallengeType.LookUp
import app.liveness.ChallengeType.Smile
import app.liveness.ChallengeType.TurnLeft
import app.liveness.FailureReason
import com.google.mlkit.vision.face.Face
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChallengeDetectorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The overlay is laid out and its preview sized to 480 by 640, the area face() boxes are
     * placed in.
     */
    private val overlay = GraphicOverlay(context).apply {
        layout(0, 0, 480, 640)
        setPreviewSize(480, 640, true)
    }
    /**
     * Each update as challenge, passed and failure; passes keeps the challenges of the passed
     * ones, in order.
     */
    private val updates = mutableListOf<Triple<ChallengeType?, Boolean, FailureReason?>>()
    private val passes get() = updates.filter { it.second }.map { it.first }

    /**
     * A fresh detector per call, reset to the given challenges and set running before any frame.
     */
    private fun detector(vararg challenges: ChallengeType) = ChallengeDetector(context, null).apply {
        onChallengeUpdate = { challenge, passed, failure -> updates += Triple(challenge, passed, failure) }
        reset(challenges.toList())
        running = true
    }

    /**
     * The defaults give a level, neutral face with open eyes in a 240 by 320 box, from x 120 to
     * 360 and y 160 to 480, inside the preview; top = -40 moves the box above the preview's top
     * edge.
     */
    private fun face(pitch: Float = 0f, yaw: Float = 0f, smile: Float = 0.1f, eyes: Float = 0.95f, id: Int = 1, top: Int = 160) =
        Face(Rect(120, top, 360, top + 320), id, pitch, yaw, smile, eyes, eyes)

    private fun ChallengeDetector.show(vararg faces: Face, image: Bitmap? = null) =
        faces.forEach { processFrame(listOf(it), overlay, image) }

    /**
     * LookUp and LookDown angles go into pitch, and every other challenge's into yaw.
     */
    private fun ChallengeDetector.move(challenge: ChallengeType, angles: List<Float>, image: Bitmap? = null) = show(*angles.map {
        if (challenge == LookUp || challenge == LookDown) face(pitch = it) else face(yaw = it)
    }.toTypedArray(), image = image)

    /**
     * The first five angles of each move never pass it; the rest do. challengeResults then shows
     * that challenge as passed and Smile, still ahead, as not passed.
     */
    @Test
    fun aMovePassesOnlyWhenItGoesThereAndComesBackAnotherWay() {
        passingMoves.forEach { (challenge, angles) ->
            updates.clear()
            val detector = detector(challenge, Smile)
            detector.move(challenge, angles.take(5))
            assertEquals(emptyList<ChallengeType>(), passes)
            detector.move(challenge, angles.drop(5))
            assertEquals(listOf(challenge), passes)
            assertEquals(mapOf(challenge.name to true, "Smile" to false), detector.challengeResults)

            // The way back retracing the way out is refused.
            updates.clear()
            detector(challenge).move(challenge, angles.take(5) + angles.take(4).reversed())
            assertEquals(emptyList<ChallengeType>(), passes)
        }
    }

    /**
     * A smiling face or open eyes alone do not count; the same face passes only right after a
     * frame with smile 0.1 or eyes 0.1.
     */
    @Test
    fun smileAndBlinkPassOnlyRightAfterANeutralFace() {
        detector(Smile).apply {
            show(face(smile = 0.95f))
            assertEquals(emptyList<ChallengeType>(), passes)
            show(face(smile = 0.1f), face(smile = 0.95f))
            assertEquals(listOf(Smile), passes)
        }
        updates.clear()
        detector(Blink).apply {
            show(face(eyes = 0.95f))
            assertEquals(emptyList<ChallengeType>(), passes)
            show(face(eyes = 0.1f), face(eyes = 0.95f))
            assertEquals(listOf(Blink), passes)
        }
    }

    /**
     * Leaving the preview and showing a face with another id each fail the current challenge;
     * reset starts a new run in which id 2 is accepted without a failure.
     */
    @Test
    fun aFaceOutOfThePreviewOrAnotherFaceFailsUntilANewRun() {
        val detector = detector(TurnLeft)
        detector.show(face(top = -40))
        assertEquals(Triple(TurnLeft, false, FailureReason.OutOfPreview), updates.last())
        detector.show(face(id = 2))
        assertEquals(Triple(TurnLeft, false, FailureReason.FaceChanged), updates.last())
        detector.reset(listOf(LookUp))
        detector.show(face(id = 2))
        assertEquals(Triple(LookUp, false, null), updates.last())
    }

    @Test
    fun challengesFollowInOrderUntilOnePassesThenTheCapturedRunEnds() {
        val captured = mutableListOf<Bitmap?>()
        val completed = mutableListOf<Bitmap?>()
        val detector = detector(LookUp, TurnLeft, LookDown).apply {
            onFrameCaptured = { captured += it }
            onComplete = { completed += it }
        }
        val still = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Neither the smile nor the tilted frames bring a capture, and the two neutral frames
        // after them capture still once.
        detector.show(face(smile = 0.95f), face(pitch = -20f), face(yaw = -20f), image = still)
        assertEquals(emptyList<Bitmap?>(), captured)
        detector.show(face(), face(), image = still)
        assertEquals(listOf(still), captured)

        // advanceChallenge moves through the list and wraps from LookDown back to LookUp; each
        // update is checked after the main looper is advanced by 300 ms.
        for (next in listOf(TurnLeft, LookDown, LookUp)) {
            detector.advanceChallenge()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(Triple(next, false, null), updates.last())
        }
        // Once LookUp passes, advancing reports Done without that wait, and onComplete gets the
        // captured bitmap.
        detector.move(LookUp, passingMoves.getValue(LookUp), still)
        detector.advanceChallenge()
        assertEquals(Triple(Done, false, null), updates.last())
        assertSame(still, completed.single())
    }
}
