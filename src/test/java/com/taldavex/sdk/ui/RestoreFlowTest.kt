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
import app.camera.CameraPreview
import app.camera.SurfaceViewWithSurface
import app.camera.addFrontCamera
import app.camera.create
import app.camera.face
import app.camera.find
import app.camera.sendFrame
import app.liveness.ChallengeType.LookDown
import app.liveness.ChallengeType.LookUp
import app.liveness.ChallengeType.TurnLeft
import app.liveness.ChallengeType.TurnRight
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.text.internal.TextRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.taldavex.common.exception.BackupNotFoundException
import com.taldavex.common.exception.SelfException
import com.taldavex.ui.theme.SelfModifier
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceViewWithSurface::class])
class RestoreFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var navController: NavHostController
    private val signIns = mutableListOf<Boolean>()
    private var backupFound = true
    private var restored = true
    private val finished = mutableListOf<Exception?>()
    private val selfies = mutableListOf<ByteArray>()

    // A move there and back that passes each challenge: yaw for turns, pitch for looks.
    private val moves = mapOf(
        TurnLeft to listOf(0f, 8f, 15f, 25f, 35f, 27f, 18f, 0f),
        TurnRight to listOf(0f, -8f, -15f, -25f, -35f, -27f, -18f, 0f),
        LookUp to listOf(0f, 8f, 15f, 25f, 35f, 27f, 18f, 0f),
        LookDown to listOf(5f, -4f, -9f, -13f, -20f, -12f, -6f, 5f),
    )

    private fun click(label: String) = compose.onNodeWithText(label).performClick()
    private fun shows(text: String) = compose.onNodeWithText(text).assertIsDisplayed()
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    @Before
    fun start() {
        addFrontCamera()
        val app = ApplicationProvider.getApplicationContext<Application>()
        MlKitContext.initializeIfNeeded(app, listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), TextRegistrar()))
        shadowOf(app)
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                addRestoreRoute(
                    navController, "restore", SelfModifier(),
                    onSignIn = { awaitMilestone, done -> signIns += awaitMilestone; done(true) },
                    onCheck = { done -> done(backupFound) },
                    onRestore = { selfie, done -> selfies += selfie; done(restored) },
                    onFinish = { finished += it }
                )
            }
        }
        compose.runOnUiThread { navController.navigate("restore") }
        shows("Restore your account")
    }

    // Signs in, finds the backup and takes the selfie, which starts the restore.
    private fun signInAndTakeSelfie() {
        click("onStart")
        shows("Take a selfie")
        click("onStart")
        shows("Look at the camera")
        val preview = compose.activity.window.decorView.find<CameraPreview>()!!
        preview._surfaceView.holder.create()
        idle(1_000)
        val camera = preview._source!!.apply { sendFrame(face()) }
        val challenge = moves.keys.single { shown(it.name) }
        for (angle in moves.getValue(challenge)) {
            camera.sendFrame(if (challenge == LookUp || challenge == LookDown) camera.face(pitch = angle) else camera.face(yaw = angle))
        }
        idle(1_000)
        compose.waitUntil(5_000) { shown("Welcome back") || shown("Restore failed") }
        assertTrue(selfies.last().isNotEmpty())
    }

    @Test
    fun restoresAndFinishesFromTheWelcomeScreen() {
        signInAndTakeSelfie()
        shows("Welcome back")
        click("onStart")
        compose.waitForIdle()
        assertEquals(listOf<Exception?>(null), finished)
        shows("home")
    }

    @Test
    fun backupNotFoundRetriesSignInThenCancels() {
        backupFound = false
        click("onStart")
        shows("No backup was found for this account.")
        click("onPrimaryClick")
        shows("No backup was found for this account.")
        assertEquals(listOf(false, true), signIns)
        click("onSecondaryClick")
        compose.waitForIdle()
        assertTrue(finished.single() is BackupNotFoundException)
        shows("home")
    }

    @Test
    fun failedRestoreStartsOverUntilTheRetriesRunOut() {
        restored = false
        for (left in 2 downTo 0) {
            signInAndTakeSelfie()
            shows("Restore failed")
            shows("retries left: $left")
            click("onRetry")
            compose.waitForIdle()
            if (left > 0) shows("Restore your account")
        }
        assertTrue(finished.single() is SelfException)
        shows("home")
    }

    @Test
    fun closingTheIntroCancels() {
        click("onClose")
        compose.waitForIdle()
        assertEquals("user cancel", finished.single()?.message)
        shows("home")
    }
}
