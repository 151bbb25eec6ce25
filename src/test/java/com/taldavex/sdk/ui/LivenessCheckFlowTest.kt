package com.taldavex.sdk.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.camera.CameraController
import app.camera.SurfaceViewWithSurface
import app.camera.addFrontCamera
import app.camera.pass
import app.camera.passingMoves
import app.camera.startFrontCamera
import app.camera.face
import app.camera.sendFrame
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.models.Account
import com.taldavex.sdk.models.Credential
import com.taldavex.sdk.models.newAccount
import com.taldavex.ui.theme.SelfModifier
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the liveness-check route with a fake front camera. startCamera composes the route with
 * credentials requested, opens it at step 2 with request id req-7, taps onStart and returns the
 * controller that frames are sent through. The tests then pass the shown challenge, leave the
 * camera and let 45 s of timers run, or walk through a timeout, a change of face and a refused
 * selfie. Time moves by idling the main looper, so the challenge timers fire without real waiting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceViewWithSurface::class])
class LivenessCheckFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var navController: NavHostController
    /**
     * Each selfie, with its credentials, that the route finished with.
     */
    private val finished = mutableListOf<Pair<ByteArray, List<Credential>>>()

    @Before
    fun setUp() {
        addFrontCamera()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Runs the main looper's timers over the given span, then lets Compose settle.
     */
    private fun elapse(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * single fails the test unless exactly one challenge name from passingMoves is on screen.
     */
    private fun shownChallenge() = passingMoves.keys.single { shown(it.name) }

    // Opens the flow over a home screen, starts the camera and shows it a still face.
    private fun startCamera(account: () -> Account): CameraController {
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                addLivenessCheckRoute(navController, "selfie", SelfModifier(), account, withCredential = true) { selfie, credentials ->
                    finished += selfie to credentials
                }
            }
        }
        // step shows up as "step 2", and requestId is expected back as a claim in the credentials.
        compose.runOnUiThread { navController.navigate("selfie?step=2&requestId=req-7") }
        compose.onNodeWithText("step 2").assertIsDisplayed()
        compose.onNodeWithText("onStart").performClick()
        compose.waitForIdle()
        return compose.startFrontCamera()
    }

    /**
     * id picks which face is shown; after Success, 1 s is run so the flow can move on.
     */
    private fun CameraController.passShownChallenge(id: Int = 1) {
        pass(shownChallenge(), id)
        assertTrue(shown("Success"))
        elapse(1_000)
    }

    @Test
    fun aPassedChallengeEndsInTheCredentialsOfTheSelfie() {
        val camera = startCamera { newAccount() }
        assertTrue(shown("Normal"))
        camera.passShownChallenge()
        compose.waitUntil(5_000) { finished.isNotEmpty() }
        val (selfie, credentials) = finished.single()
        assertTrue(selfie.isNotEmpty())
        assertTrue(credentials.flatMap { it.claims() }.any { it.subject() == "requestId" && it.value() == "req-7" })
    }

    @Test
    fun leavingTheCameraEndsTheChallengeTimeouts() {
        val updates = mutableListOf<String>()
        // logDebug is a shared global, so it is swapped here and restored in finally for the other
        // tests.
        val log = SelfSDK.logDebug
        SelfSDK.logDebug = { if ("update challenge" in it) updates += it }
        try {
            startCamera { newAccount() }
            compose.onNodeWithText("onBack").performClick()
            compose.waitForIdle()
            assertTrue(shown("step 2"))
            // Cleared after leaving the camera so only messages logged afterwards count.
            updates.clear()
            // 45 000 ms is more than twice the 20 000 ms after which the last test sees a
            // challenge time out, and no update may be logged in that span.
            elapse(45_000)
            assertEquals(emptyList<String>(), updates)
        } finally {
            SelfSDK.logDebug = log
        }
    }

    @Test
    fun timeoutAndFaceChangeMoveOnAndARefusedSelfieFails() {
        // The account is closed before use; the test expects the flow's selfie verification to
        // fail with it.
        val account = newAccount().apply { runBlocking { close() } }
        val camera = startCamera { account }
        val first = shownChallenge()
        // After 20 s without a move the challenge times out and Error shows; 1 s later a different
        // challenge is shown.
        elapse(20_000)
        assertTrue(shown("Error"))
        elapse(1_000)
        assertNotEquals(first, shownChallenge())

        // A new face, id 2, after face 1 shows Error; after 3 s that face is accepted and Normal
        // returns, and a face out of frame is Error again.
        camera.sendFrame(camera.face(id = 2))
        assertTrue(shown("Error"))
        elapse(3_000)
        camera.sendFrame(camera.face(id = 2))
        assertTrue(shown("Normal"))
        camera.sendFrame(camera.face(id = 2, inFrame = false))
        assertTrue(shown("Error"))

        // Passing with face 2 still sends the closed account's selfie, which fails.
        camera.passShownChallenge(id = 2)
        compose.waitUntil(5_000) { shown("Liveness check failed") }
        // The failure leaves 2 retries; onRetry returns to the step 2 intro and finish is never
        // called.
        assertTrue(shown("retries left: 2"))
        compose.onNodeWithText("onRetry").performClick()
        compose.waitForIdle()
        assertTrue(shown("step 2"))
        assertEquals(emptyList<Any>(), finished)
    }
}
