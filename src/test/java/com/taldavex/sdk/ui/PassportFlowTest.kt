/*
 * Drives the passport verification and passport reading routes end to end under Robolectric, with
 * ChipIsoDep shadowing the chip connection and SurfaceViewWithSurface the camera surface. Each
 * test mounts one route in a small NavHost whose start page shows the text home. It walks the
 * screens by clicking nodes by their text, then reads the outcome from the results list that the
 * route's callback fills and from the package-level passport value. setUp clears that shared state
 * and reloads the chip's files before every test, so one test's chip change or read passport
 * cannot reach the next.
 */
package com.taldavex.sdk.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.camera.SurfaceViewWithSurface
import app.camera.addFrontCamera
import com.taldavex.sdk.models.newAccount
import com.taldavex.ui.theme.SelfModifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.jmrtd.lds.icao.MRZInfo
import scanner.setUpVision

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceViewWithSurface::class, ChipIsoDep::class])
class PassportFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var navController: NavHostController
    /**
     * Each call of the route's finish callback adds one entry, and a null entry is a success, so
     * listOf(null) means the flow finished once without error.
     */
    private val results = mutableListOf<Exception?>()

    @Before
    fun setUp() {
        // The MRZ screen needs ML Kit's text recogniser, which addFrontCamera's set-up leaves out.
        setUpVision(compose.activity)
        addFrontCamera()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        // passport and mrzInfo live outside the class and outlive a test, so they are cleared
        // before each one.
        passport = null
        mrzInfo = null
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Gives every test the full chip again, since
        // aChipWithoutItsSecurityObjectFailsTheVerification removes an entry from files.
        ChipIsoDep.files = ChipIsoDep.chip
    }

    @After
    fun letTheChipTimerStop() = compose.letTheChipTimerStop()

    /**
     * Mounts the routes that graph adds beside a page showing the text home, which the tests look
     * for to see that a flow has closed.
     */
    private fun open(route: String, graph: NavGraphBuilder.(NavHostController) -> Unit) {
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                graph(navController)
            }
        }
        // navController is only assigned during the first composition, so navigating has to follow
        // setContent and run on the UI thread.
        compose.runOnUiThread { navController.navigate(route) }
        compose.waitForIdle()
    }

    private fun click(label: String) {
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    /**
     * Unlike onNodeWithText, fetching the node list does not fail when nothing matches, so this
     * can be polled inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Passes the liveness challenge and waits for the passport intro.
    private fun passLiveness() {
        compose.passLivenessChallenge()
        compose.waitUntil(5_000) { shown("Verify your passport") }
    }

    // From the MRZ camera to the manual entry of the holder's number and dates, then to the chip.
    private fun enterMrz(mrz: MRZInfo = ChipIsoDep.holder) {
        click("onEnterData")
        compose.enterHolderMrz("onMrzEntered", mrz)
        click("onRescan")
    }

    /**
     * Runs the verification route from liveness through three onContinue screens to the MRZ entry.
     * The route reads dev through a lambda, and account is created once, so the account lambda
     * returns the same object on every call.
     */
    private fun verificationFlow(dev: Boolean) {
        val account = newAccount()
        open("passport") { nav ->
            addPassportVerificationRoute(nav, "passport", SelfModifier(), { account }, { dev }, compose.activity) { results += it }
        }
        passLiveness()
        click("onContinue")
        click("onContinue")
        click("onContinue")
        enterMrz()
    }

    @Test
    fun aReadChipIsVerifiedAndTheFlowCloses() {
        verificationFlow(dev = false)
        // Touching the chip starts the read, and the flow only reaches home after it; the document
        // number asserted below shows the chip's data reached passport.
        compose.touchChip()
        compose.waitUntil(10_000) { shown("home") }
        assertEquals(listOf(null), results)
        assertEquals("SPECI2014", passport!!.personDetails!!.documentNumber)
    }

    @Test
    fun devModeSkipsTheChipAndVerifiesTheSelfieAndMrz() {
        // A chip read earlier in the process is not verified.
        passport = ChipIsoDep.readData
        verificationFlow(dev = true)
        compose.waitUntil(10_000) { shown("home") }
        assertEquals(listOf(null), results)
        assertNull(passport)
    }

    @Test
    fun aChipWithoutItsSecurityObjectFailsTheVerification() {
        // Drops entry 0x011D from the chip's files before the flow starts, so the read goes on
        // without it and ends on the error screen; onExceed and onTryAgain then close the flow
        // with one failure.
        ChipIsoDep.files -= 0x011D
        verificationFlow(dev = false)
        compose.touchChip()
        compose.waitUntil(10_000) { shown("Error") }
        click("onExceed")
        click("onTryAgain")
        assertEquals("Passport verification failed", results.single()!!.message)
        assertEquals(true, shown("home"))
    }

    /**
     * Reads a passport without liveness. mrz is what gets typed into the manual entry, so a value
     * that does not match the chip's holder leads to the error screen.
     */
    private fun readFlow(mrz: MRZInfo = ChipIsoDep.holder) {
        open("read") { nav -> addReadPassportRoute(nav, "read", SelfModifier(), { false }, compose.activity) { results += it } }
        click("onContinue")
        click("onContinue")
        click("onContinue")
        enterMrz(mrz)
        compose.touchChip()
    }

    @Test
    fun theChipRefusesAWrongMrzAndTheReadFails() {
        readFlow(ChipIsoDep.wrongMrz)
        compose.waitUntil(10_000) { shown("Error") }
        // The refused read leaves passport null.
        assertNull(passport)
        click("onExceed")
        click("onClose")
        assertEquals("Passport verification failed", results.single()!!.message)
        assertEquals(true, shown("home"))
    }

    @Test
    fun theDetailsOfTheReadHolderAreShownAndConfirmed() {
        readFlow()
        compose.waitUntil(10_000) { shown("Your passport details") }
        // Each field is shown with the suffix (fixed); the message argument names the line that is
        // missing if an assertion fails.
        for (line in listOf("documentNumber: SPECI2014", "surname: DE BRUIJN", "givenNames: WILLEKE LISELOTTE", "gender: FEMALE", "dateOfBirth: 650310", "nationality: NLD")) {
            assertEquals(line, true, shown("$line (fixed)"))
        }
        // onPositive confirms the details, which ends the read with a single null result and
        // returns to home.
        click("onPositive")
        assertEquals(listOf(null), results)
        assertEquals(true, shown("home"))
    }
}
