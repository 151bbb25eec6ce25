package com.taldavex.sdk.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.nfc.NfcAdapter
import android.nfc.tech.TagTechnology
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageProxy
import androidx.camera.core.imagecapture.RgbaImageProxy
import androidx.compose.foundation.text.BasicText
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
import com.taldavex.sdk.models.Account
import com.taldavex.sdk.models.newAccount
import com.taldavex.ui.theme.SelfModifier
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.sf.scuba.data.Gender
import net.sf.scuba.smartcards.CardServiceException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import passport.PassportData
import scanner.setUpVision

/**
 * Walks the document-verification route through its ID-card and passport paths, with shadows for
 * the camera surface, the passport chip and the kept image analyzer. setUp provides a front
 * camera, vision, NFC and the camera permission, and resets the shared results each test reads:
 * passport, mrzInfo and the captured images. The helpers chain: start composes the route,
 * passLiveness and captureCard feed the camera, and toIdCardBack or toPassportChip bring the flow
 * to where each test branches. Two tests call verifyPassport, verifyDev and handleNFC directly to
 * check what they send and read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceViewWithSurface::class, ChipIsoDep::class, KeptAnalyzer::class], instrumentedPackages = ["androidx.camera.core"])
class DocumentFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var navController: NavHostController
    /**
     * Each value the route's finish callback got; listOf(null) means it finished once without an
     * error.
     */
    private val finished = mutableListOf<Exception?>()

    /**
     * Taken from the chip shadow, so the MRZ typed in and the data expected match what the shadow
     * serves.
     */
    private val holder = ChipIsoDep.holder
    private val jpeg = ChipIsoDep.jpeg
    private val chip = ChipIsoDep.chip

    @Before
    fun setUp() {
        addFrontCamera()
        setUpVision(compose.activity)
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        // files is a companion field that outlives a test, and one test removes a file from it, so
        // it is restored here.
        ChipIsoDep.files = chip
        // Top-level results the flow writes; clearing them keeps one test's read or capture from
        // satisfying another test's checks.
        passport = null
        mrzInfo = null
        frontImage = byteArrayOf()
        backImage = byteArrayOf()
        selfieImage = byteArrayOf()
    }

    @After
    fun letTheChipTimerStop() = compose.letTheChipTimerStop()

    private fun start(account: Account, dev: Boolean = false) {
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                // dev is read through a lambda, so the value passed to start is what the route
                // sees.
                addDocumentVerificationRoute(navController, "document", SelfModifier(), { account }, { dev }) { finished += it }
            }
        }
        compose.runOnUiThread { navController.navigate("document") }
        compose.waitForIdle()
    }

    /**
     * Waits for idle after each label, so a whole chain of taps can be passed in one call.
     */
    private fun click(vararg labels: String) = labels.forEach {
        compose.onNodeWithText(it).performClick()
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails the test if the text is not shown within 10 000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    // From the liveness intro, passes the challenge and waits for the selfie.
    private fun passLiveness() {
        compose.passLivenessChallenge()
        compose.waitUntil(5_000) { selfieImage.isNotEmpty() }
        compose.waitForIdle()
    }

    // Shows the back camera, once the capture's timer has run, a frame with a light card on a dark table.
    private fun captureCard() {
        // Cleared so the wait below only ends once the camera this capture opens has set an
        // analyzer, not one left from an earlier capture.
        KeptAnalyzer.analyzer = null
        click("onNext")
        // CameraX starts up once, retrying on the main thread's clock.
        compose.waitUntil(30_000) {
            // Each check advances the main looper by 100 ms so CameraX's retries get to run; 30
            // 000 ms is the overall limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            KeptAnalyzer.analyzer != null
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(60, 50, 40))
            // Paints a 340 x 215 light rectangle at x 70, y 200 into the 480 x 640 dark frame, so
            // it covers x 70 to 410 and y 200 to 415.
            setPixels(IntArray(340 * 215) { Color.rgb(225, 228, 215) }, 0, 340, 70, 200, 340, 215)
        }
        // The frame as CameraX hands it over; its bitmap is the one drawn here.
        val image = object : ImageProxy by RgbaImageProxy(frame, Rect(0, 0, 480, 640), 0, Matrix(), 0) {
            override fun toBitmap() = frame
        }
        // The frame is analyzed on the UI thread, and the looper then runs 1 s so the capture's
        // result reaches the flow.
        compose.runOnUiThread { KeptAnalyzer.analyzer!!.analyze(image) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
    }

    // ID card: intro, chip, ID intro, liveness, then the front of the card.
    private fun toIdCardBack(chipped: Boolean) {
        start(newAccount())
        // chipped only picks which button is tapped; the path after it is the same.
        click("onDocument", if (chipped) "onHasChip" else "onNoChip", "onNext")
        passLiveness()
        captureCard()
        // The first capture is the front side.
        assertTrue(frontImage.isNotEmpty())
    }

    @Test
    fun anIdCardWithoutChipIsVerifiedFromItsTwoSides() {
        toIdCardBack(chipped = false)
        // On a card without chip, a second capture is the back side.
        captureCard()
        waitFor("Document verified")
        assertTrue(backImage.isNotEmpty())
        click("onConfirm")
        assertEquals(listOf(null), finished)
    }

    @Test
    fun anIdCardWithChipAndATypedMrzIsVerifiedWithoutItsBack() {
        toIdCardBack(chipped = true)
        // With a chip, the flow asks for the MRZ, which is typed here instead of scanned.
        click("onNext", "onManualEntry")
        compose.enterHolderMrz("onSubmit")
        // touchChip waits for reader mode before it hands over the tag.
        click("onRetryScan")
        compose.touchChip()
        waitFor("Document verified")
        // The MRZ was typed, so the back side was never captured.
        assertTrue(backImage.isEmpty())
        // SPECI2014 is the holder's document number, so this value came from the chip's DG1.
        assertEquals("SPECI2014", passport!!.personDetails!!.documentNumber)
        click("onConfirm")
        assertEquals(listOf(null), finished)
        assertTrue(shown("home"))
    }

    // Passport: intro, chip, passport intro, liveness, MRZ entered by hand, then the chip screen.
    private fun toPassportChip(account: Account, dev: Boolean) {
        start(account, dev)
        click("onPassport", "onHasChip", "onContinue")
        passLiveness()
        click("onContinue", "onEnterData")
        compose.enterHolderMrz("onMrzEntered")
        click("onRescan")
    }

    @Test
    fun aPassportWithItsChipReadIsVerified() {
        // A non-sandbox account, whose credentials are read back at the end.
        val account = newAccount(sandbox = false)
        toPassportChip(account, dev = false)
        compose.touchChip()
        waitFor("Document verified")
        assertEquals("SPECI2014", passport!!.personDetails!!.documentNumber)
        // Reader mode must be off again once the document is verified.
        assertEquals(false, shadowOf(NfcAdapter.getDefaultAdapter(compose.activity)).isInReaderMode)
        click("onConfirm")
        assertEquals(listOf(null), finished)
        assertTrue(shown("home"))
        // The credential issued names the MRZ entered, sent as text.
        val claims = account.credentials().single { "PassportCredential" in it.types() }.claims()
        assertEquals(mrzInfo.toString(), claims.single { it.subject() == "documentMrz" }.value())
    }

    @Test
    fun aPassportWhoseChipCannotBeReadFallsBackAndFails() {
        // Without file 0x0101, which holds DG1, the shadow answers its SELECT with 6A82 and the
        // read fails.
        ChipIsoDep.files = chip - 0x0101
        toPassportChip(newAccount(), dev = false)
        compose.touchChip()
        waitFor("Error")
        // Without the chip, the passport goes to the check without chip, which has no captured sides.
        click("onExceed")
        waitFor("Document verification failed")
        click("onClose")
        assertEquals(listOf(null), finished)
        // No passport data is kept from the failed read.
        assertNull(passport)
    }

    @Test
    fun devModeSkipsTheChipAndVerifiesTheSelfieAndMrz() {
        // With dev = true the flow reaches the verified screen without touchChip.
        toPassportChip(newAccount(sandbox = true), dev = true)
        waitFor("Document verified")
        // The chip was never read.
        assertNull(passport)
        click("onConfirm")
        assertEquals(listOf(null), finished)
    }

    @Test
    fun theProofsEachVerificationSends() {
        val account = newAccount(sandbox = false)
        val data = ChipIsoDep.readData
        // Returns the error the verification reported; the preset exception stays if the callback
        // never runs, so a missing answer counts as a failure, not a success.
        fun verified(send: suspend ((Exception?) -> Unit) -> Unit): Exception? {
            var result: Exception? = Exception("no answer")
            runBlocking { send { result = it } }
            return result
        }
        // The full chip data with the selfie and the holder's MRZ passes.
        assertNull(verified { verifyPassport(account, data, jpeg, holder.toString(), it) })
        // Each data group is a proof of its own: a chip read without its security object is refused.
        val noSod = PassportData(data.dataGroups - "sod")
        assertEquals("can not verify passport", verified { verifyPassport(account, noSod, jpeg, holder.toString(), it) }?.message)
        // An empty selfie must be refused.
        assertTrue(verified { verifyPassport(account, data, byteArrayOf(), holder.toString(), it) } != null)
        // The dev verification sends the selfie and the MRZ only, and needs both.
        assertNull(verified { verifyDev(account, jpeg, holder.toString(), it) })
        // An empty MRZ must be refused.
        assertTrue(verified { verifyDev(account, jpeg, "", it) } != null)
    }

    @Test
    fun theChipIsReadFromItsDataGroups() {
        val results = mutableListOf<Pair<PassportData?, Exception?>>()
        // Called directly with a mock ISO-DEP tag; the callback is expected once per call, so
        // results is indexed by call.
        handleNFC(compose.activity, holder, chipTag()) { data, e -> results += data to e }
        val (data, error) = results.single()
        assertNull(error)
        val details = data!!.personDetails!!
        // These are the holder's MRZ fields as the chip's DG1 carries them, with the < fillers in
        // names read back as spaces.
        assertEquals(listOf("DE BRUIJN", "WILLEKE LISELOTTE", "SPECI2014", "650310", "240309", "NLD", Gender.FEMALE),
            listOf(details.primaryIdentifier, details.secondaryIdentifier, details.documentNumber, details.dateOfBirth,
                details.dateOfExpiry, details.nationality, details.gender))
        // 8 x 6 is the size of the JPEG stored in DG2.
        assertEquals(8 to 6, data.photo!!.width to data.photo!!.height)
        // Only these three groups are kept, in this order.
        assertEquals(listOf("dg1", "dg2", "sod"), data.dataGroups.keys.toList())
        // The SOD is kept as the raw bytes of file 0x011D.
        assertTrue(data.dataGroups["sod"].contentEquals(chip[0x011D]))

        // A tag that is no ISO-DEP chip gives no data but the reason; the chip refuses a wrong MRZ.
        handleNFC(compose.activity, holder, chipTag(TagTechnology.NFC_A)) { d, e -> results += d to e }
        assertNull(results[1].first)
        assertEquals("not an ISO-DEP chip", results[1].second?.message)
        // wrongMrz yields other BAC keys, so the shadow's MAC check fails, MUTUAL AUTHENTICATE
        // answers 6300, and the callback gets a CardServiceException.
        handleNFC(compose.activity, ChipIsoDep.wrongMrz, chipTag()) { d, e -> results += d to e }
        assertNull(results[2].first)
        assertTrue(results[2].second is CardServiceException)
    }
}
