package com.taldavex.sdk.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageProxy
import androidx.camera.core.imagecapture.RgbaImageProxy
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
import com.taldavex.sdk.models.Account
import com.taldavex.sdk.models.newAccount
import com.taldavex.ui.theme.SelfModifier
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import passport.PassportData
import scanner.setUpVision

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceViewWithSurface::class, ChipIsoDep::class, KeptAnalyzer::class], instrumentedPackages = ["androidx.camera.core"])
class DocumentFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var navController: NavHostController
    private val finished = mutableListOf<Exception?>()

    // The holder the chip was made for, and the files of that chip.
    private val holder = MRZInfo("P", "NLD", "DE<BRUIJN", "WILLEKE<LISELOTTE", "SPECI2014", "NLD", "650310", Gender.FEMALE, "240309", "")
    private val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    private val chip = mapOf(
        0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61, 0x75)).encoded,
        0x0101 to DG1File(holder).encoded,
        0x0102 to DG2File(listOf(FaceInfo(listOf(FaceImageInfo(
            Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, 0, 0, IntArray(3), IntArray(3), 1, 1, 0, 0, 0,
            emptyArray(), 8, 6, jpeg.inputStream(), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
        ))))).encoded,
        0x011D to byteArrayOf(0x77, 3, 1, 2, 3),
    )

    @Before
    fun setUp() {
        addFrontCamera()
        setUpVision(compose.activity)
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        ChipIsoDep.files = chip
        passport = null
        mrzInfo = null
        frontImage = byteArrayOf()
        backImage = byteArrayOf()
        selfieImage = byteArrayOf()
    }

    // A chip read's timer ticks once more, on a background thread, after its screen has gone. Its
    // write must reach Compose before Robolectric resets the main looper, or later tests never idle.
    @After
    fun letTheChipTimerStop() {
        Thread.sleep(1_100)
        compose.waitForIdle()
    }

    private fun start(account: Account, dev: Boolean = false) {
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                addDocumentVerificationRoute(navController, "document", SelfModifier(), { account }, { dev }) { finished += it }
            }
        }
        compose.runOnUiThread { navController.navigate("document") }
        compose.waitForIdle()
    }

    private fun click(vararg labels: String) = labels.forEach {
        compose.onNodeWithText(it).performClick()
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    // From the liveness intro, shows the camera a face that passes the challenge it is given.
    private fun passLiveness() {
        click("onStart")
        val preview = compose.activity.window.decorView.find<CameraPreview>()!!
        preview._surfaceView.holder.create()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
        val camera = preview._source!!.apply { sendFrame(face()) }
        val challenge = listOf("TurnLeft", "TurnRight", "LookUp", "LookDown").single { shown(it) }
        val angles = listOf(0f, 8f, 15f, 25f, 35f, 27f, 18f, 0f).map { if (challenge == "TurnRight") -it else it }
        when (challenge) {
            "LookUp" -> angles.forEach { camera.sendFrame(camera.face(pitch = it)) }
            "LookDown" -> listOf(5f, -4f, -9f, -13f, -20f, -12f, -6f, 5f).forEach { camera.sendFrame(camera.face(pitch = it)) }
            else -> angles.forEach { camera.sendFrame(camera.face(yaw = it)) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitUntil(5_000) { selfieImage.isNotEmpty() }
        compose.waitForIdle()
    }

    // Shows the back camera, once the capture's timer has run, a frame with a light card on a dark table.
    private fun captureCard() {
        KeptAnalyzer.analyzer = null
        click("onNext")
        // CameraX starts up once, retrying on the main thread's clock.
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            KeptAnalyzer.analyzer != null
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(60, 50, 40))
            setPixels(IntArray(340 * 215) { Color.rgb(225, 228, 215) }, 0, 340, 70, 200, 340, 215)
        }
        // The frame as CameraX hands it over; its bitmap is the one drawn here.
        val image = object : ImageProxy by RgbaImageProxy(frame, Rect(0, 0, 480, 640), 0, Matrix(), 0) {
            override fun toBitmap() = frame
        }
        compose.runOnUiThread { KeptAnalyzer.analyzer!!.analyze(image) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
    }

    // ID card: intro, chip, ID intro, liveness, then the front of the card.
    private fun toIdCardBack(chipped: Boolean) {
        start(newAccount())
        click("onDocument", if (chipped) "onHasChip" else "onNoChip", "onNext")
        passLiveness()
        captureCard()
        assertTrue(frontImage.isNotEmpty())
    }

    @Test
    fun anIdCardWithoutChipIsVerifiedFromItsTwoSides() {
        toIdCardBack(chipped = false)
        captureCard()
        waitFor("Document verified")
        assertTrue(backImage.isNotEmpty())
        click("onConfirm")
        assertEquals(listOf(null), finished)
    }

    @Test
    fun anIdCardWithChipButNoBackImageIsRefusedAndTimesOutToTheFailedScreen() {
        toIdCardBack(chipped = true)
        click("onNext", "onManualEntry")
        enter("onSubmit")
        click("onRetryScan")
        touchChip()
        waitFor("Verifying your document")
        // The MRZ was typed, so the back side was never captured and the card is refused.
        waitFor("Error")
        assertEquals("SPECI2014", passport!!.personDetails!!.documentNumber)
        compose.mainClock.advanceTimeBy(61_000)
        waitFor("Document verification failed")
        click("onClose")
        assertEquals(listOf(null), finished)
        assertTrue(shown("home"))
    }

    private fun enter(submit: String) {
        compose.onNodeWithContentDescription("documentNumber").performTextInput(holder.documentNumber)
        compose.onNodeWithContentDescription("dateOfBirth").performTextInput(holder.dateOfBirth)
        compose.onNodeWithContentDescription("dateOfExpiry").performTextInput(holder.dateOfExpiry)
        click(submit)
    }

    // The phone finds a chip once the scan screen has turned reader mode on.
    private fun touchChip() {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(compose.activity))
        compose.waitUntil(5_000) { adapter.isInReaderMode }
        adapter.dispatchTagDiscovered(tag())
    }

    private fun tag(tech: Int = TagTechnology.ISO_DEP) = ReflectionHelpers.callStaticMethod<Tag>(
        Tag::class.java, "createMockTag", from(ByteArray::class.java, byteArrayOf(1)),
        from(IntArray::class.java, intArrayOf(tech)), from(Array<Bundle>::class.java, arrayOf(Bundle())),
        from(Long::class.javaPrimitiveType, 0L)
    )

    // Passport: intro, chip, passport intro, liveness, MRZ entered by hand, then the chip screen.
    private fun toPassportChip(account: Account, dev: Boolean) {
        start(account, dev)
        click("onPassport", "onHasChip", "onContinue")
        passLiveness()
        click("onContinue", "onEnterData")
        enter("onMrzEntered")
        click("onRescan")
    }

    @Test
    fun aPassportWithItsChipReadIsVerified() {
        val account = newAccount(sandbox = false)
        toPassportChip(account, dev = false)
        touchChip()
        waitFor("Document verified")
        assertEquals("SPECI2014", passport!!.personDetails!!.documentNumber)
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
        ChipIsoDep.files = chip - 0x0101
        toPassportChip(newAccount(), dev = false)
        touchChip()
        waitFor("Error")
        // Without the chip, the passport goes to the check without chip, which has no captured sides.
        click("onExceed")
        waitFor("Document verification failed")
        click("onClose")
        assertEquals(listOf(null), finished)
        assertNull(passport)
    }

    @Test
    fun devModeSkipsTheChipAndVerifiesTheSelfieAndMrz() {
        toPassportChip(newAccount(sandbox = true), dev = true)
        waitFor("Document verified")
        assertNull(passport)
        click("onConfirm")
        assertEquals(listOf(null), finished)
    }

    @Test
    fun theProofsEachVerificationSends() {
        val account = newAccount(sandbox = false)
        val data = PassportData(mapOf("dg1" to chip[0x0101]!!, "dg2" to chip[0x0102]!!, "sod" to chip[0x011D]!!))
        fun verified(send: suspend ((Exception?) -> Unit) -> Unit): Exception? {
            var result: Exception? = Exception("no answer")
            runBlocking { send { result = it } }
            return result
        }
        assertNull(verified { verifyPassport(account, data, jpeg, holder.toString(), it) })
        // Each data group is a proof of its own: a chip read without its security object is refused.
        val noSod = PassportData(data.dataGroups - "sod")
        assertEquals("can not verify passport", verified { verifyPassport(account, noSod, jpeg, holder.toString(), it) }?.message)
        assertTrue(verified { verifyPassport(account, data, byteArrayOf(), holder.toString(), it) } != null)
        // The dev verification sends the selfie and the MRZ only, and needs both.
        assertNull(verified { verifyDev(account, jpeg, holder.toString(), it) })
        assertTrue(verified { verifyDev(account, jpeg, "", it) } != null)
    }

    @Test
    fun theChipIsReadFromItsDataGroups() {
        val results = mutableListOf<Pair<PassportData?, Exception?>>()
        handleNFC(compose.activity, holder, tag()) { data, e -> results += data to e }
        val (data, error) = results.single()
        assertNull(error)
        val details = data!!.personDetails!!
        assertEquals(listOf("DE BRUIJN", "WILLEKE LISELOTTE", "SPECI2014", "650310", "240309", "NLD", Gender.FEMALE),
            listOf(details.primaryIdentifier, details.secondaryIdentifier, details.documentNumber, details.dateOfBirth,
                details.dateOfExpiry, details.nationality, details.gender))
        assertEquals(8 to 6, data.photo!!.width to data.photo!!.height)
        assertEquals(listOf("dg1", "dg2", "sod"), data.dataGroups.keys.toList())
        assertTrue(data.dataGroups["sod"].contentEquals(chip[0x011D]))

        // A tag that is no ISO-DEP chip gives no data but the reason.
        handleNFC(compose.activity, holder, tag(TagTechnology.NFC_A)) { d, e -> results += d to e }
        assertNull(results[1].first)
        assertEquals("not an ISO-DEP chip", results[1].second?.message)
    }
}
