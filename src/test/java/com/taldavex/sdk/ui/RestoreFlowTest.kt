/*
 * Runs the account restore route through its intro, sign-in, backup check, liveness selfie and
 * restore steps, with callbacks that answer at once. backupFound and restored pick the outcomes of
 * the check and restore callbacks, so tests set them before the flow reaches those steps. signIns,
 * selfies and finished record what the route passed out. The front camera is added and the
 * permissions granted before setContent, and every test begins on the route's intro screen.
 */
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
import app.camera.SurfaceViewWithSurface
import app.camera.addFrontCamera
import app.camera.pass
import app.camera.passingMoves
import app.camera.startFrontCamera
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
    /**
     * The awaitMilestone flag of each sign-in, in call order.
     */
    private val signIns = mutableListOf<Boolean>()
    private var backupFound = true
    private var restored = true
    /**
     * Each onFinish call, where null means the restore ended without error.
     */
    private val finished = mutableListOf<Exception?>()
    private val selfies = mutableListOf<ByteArray>()

    private fun click(label: String) = compose.onNodeWithText(label).performClick()
    /**
     * shows fails the test when the text is not displayed, while shown returns false instead and
     * suits polling.
     */
    private fun shows(text: String) = compose.onNodeWithText(text).assertIsDisplayed()
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Moves the main looper's clock forward by millis so that delayed posts run, then lets compose
     * settle.
     */
    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    @Before
    fun start() {
        addFrontCamera()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app)
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                // Sign-in always succeeds; only the check and restore answers depend on the test's
                // flags.
                addRestoreRoute(
                    navController, "restore", SelfModifier(),
                    onSignIn = { awaitMilestone, done -> signIns += awaitMilestone; done(true) },
                    onCheck = { done -> done(backupFound) },
                    onRestore = { selfie, done -> selfies += selfie; done(restored) },
                    onFinish = { finished += it }
                )
            }
        }
        // navController is set during composition, so the route is opened after setContent.
        compose.runOnUiThread { navController.navigate("restore") }
        shows("Restore your account")
    }

    // Signs in, finds the backup and takes the selfie, which starts the restore.
    private fun signInAndTakeSelfie() {
        click("onStart")
        shows("Take a selfie")
        click("onStart")
        shows("Look at the camera")
        // Picks the one challenge whose name is on screen and plays its passing moves; single
        // fails if no name or more than one is shown.
        compose.startFrontCamera().pass(passingMoves.keys.single { shown(it.name) })
        idle(1_000)
        // Either outcome screen ends the wait, and the callers then check which one appeared.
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
        // The first sign-in is made with awaitMilestone false and the retry from the primary
        // action with true.
        assertEquals(listOf(false, true), signIns)
        click("onSecondaryClick")
        compose.waitForIdle()
        // The secondary action ends the route with a BackupNotFoundException as its only finish.
        assertTrue(finished.single() is BackupNotFoundException)
        shows("home")
    }

    @Test
    fun failedRestoreStartsOverUntilTheRetriesRunOut() {
        restored = false
        // Three failed restores show 2, 1 and 0 retries left. After a retry with some left, the
        // flow is back on the intro. Only the last one calls onFinish, with a SelfException.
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
        // Closing the intro finishes the route once, with an exception whose message is user
        // cancel.
        assertEquals("user cancel", finished.single()?.message)
        shows("home")
    }
}
