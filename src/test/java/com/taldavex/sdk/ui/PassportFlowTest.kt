package com.taldavex.sdk.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavGraphBuilder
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
import com.taldavex.sdk.models.newAccount
import com.taldavex.ui.theme.SelfModifier
import java.io.ByteArrayOutputStream
import java.time.Duration
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import scanner.setUpVision

/**
 * A passport chip without access control: SELECT and READ BINARY answered from [files], by file id.
 */
@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray {
        val ok = byteArrayOf(0x90.toByte(), 0)
        return when (data[1]) {
            0xA4.toByte() -> if (data[2].toInt() == 4) ok else {
                selected = files[(data[5].toInt() and 0xff shl 8) or (data[6].toInt() and 0xff)]
                if (selected == null) byteArrayOf(0x6A, 0x82.toByte()) else ok
            }
            else -> {
                val file = selected!!
                val offset = (data[2].toInt() and 0x7f shl 8) or (data[3].toInt() and 0xff)
                val length = (data.last().toInt() and 0xff).let { if (it == 0) 256 else it }
                file.copyOfRange(offset, minOf(offset + length, file.size)) + ok
            }
        }
    }

    companion object {
        var files = mapOf<Int, ByteArray>()
        private var selected: ByteArray? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceViewWithSurface::class, ChipIsoDep::class])
class PassportFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var navController: NavHostController
    private val results = mutableListOf<Exception?>()

    // The holder the chip was made for.
    private val holder = MRZInfo("P", "NLD", "DE<BRUIJN", "WILLEKE<LISELOTTE", "SPECI2014", "NLD", "650310", Gender.FEMALE, "240309", "")

    @Before
    fun setUp() {
        // The MRZ screen needs ML Kit's text recogniser, which addFrontCamera's set-up leaves out.
        setUpVision(compose.activity)
        addFrontCamera()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        passport = null
        mrzInfo = null
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val face = FaceImageInfo(
            Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, 0, 0, IntArray(3), IntArray(3), 1, 1, 0, 0, 0,
            emptyArray(), 8, 8, jpeg.inputStream(), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
        )
        ChipIsoDep.files = mapOf(
            0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61, 0x75)).encoded,
            0x0101 to DG1File(holder).encoded,
            0x0102 to DG2File(listOf(FaceInfo(listOf(face)))).encoded,
            0x011D to byteArrayOf(0x77, 8, 1, 2, 3, 4, 5, 6, 7, 8),
        )
    }

    // A chip read's timer ticks once more, on a background thread, after its screen has gone. Its
    // write must reach Compose before Robolectric resets the main looper, or later tests never idle.
    @After
    fun letTheChipTimerStop() {
        Thread.sleep(1_100)
        compose.waitForIdle()
    }

    private fun open(route: String, graph: NavGraphBuilder.(NavHostController) -> Unit) {
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                graph(navController)
            }
        }
        compose.runOnUiThread { navController.navigate(route) }
        compose.waitForIdle()
    }

    private fun click(label: String) {
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Shows the camera a face that turns left or right, or looks up or down, and back.
    private fun passLiveness() {
        click("onStart")
        val preview = compose.activity.window.decorView.find<CameraPreview>()!!
        preview._surfaceView.holder.create()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
        val camera = preview._source!!.apply { sendFrame(face()) }
        val challenge = listOf("TurnLeft", "TurnRight", "LookUp", "LookDown").single { shown(it) }
        val angles = listOf(0f, 8f, 15f, 25f, 35f, 27f, 18f, 0f).map { if (challenge == "TurnRight") -it else it }
        val down = listOf(5f, -4f, -9f, -13f, -20f, -12f, -6f, 5f)
        when (challenge) {
            "LookUp" -> angles.forEach { camera.sendFrame(camera.face(pitch = it)) }
            "LookDown" -> down.forEach { camera.sendFrame(camera.face(pitch = it)) }
            else -> angles.forEach { camera.sendFrame(camera.face(yaw = it)) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitUntil(5_000) { shown("Verify your passport") }
    }

    // From the MRZ camera to the manual entry of the holder's number and dates, then to the chip.
    private fun enterMrz() {
        click("onEnterData")
        compose.onNodeWithContentDescription("documentNumber").performTextInput(holder.documentNumber)
        compose.onNodeWithContentDescription("dateOfBirth").performTextInput(holder.dateOfBirth)
        compose.onNodeWithContentDescription("dateOfExpiry").performTextInput(holder.dateOfExpiry)
        click("onMrzEntered")
        click("onRescan")
    }

    // The phone finds the chip once the scan screen has turned reader mode on.
    private fun touchChip() {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(compose.activity))
        compose.waitUntil(5_000) { adapter.isInReaderMode }
        val tag = ReflectionHelpers.callStaticMethod<Tag>(
            Tag::class.java, "createMockTag", from(ByteArray::class.java, byteArrayOf(1)),
            from(IntArray::class.java, intArrayOf(TagTechnology.ISO_DEP)), from(Array<Bundle>::class.java, arrayOf(Bundle())),
            from(Long::class.javaPrimitiveType, 0L)
        )
        adapter.dispatchTagDiscovered(tag)
    }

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
        touchChip()
        compose.waitUntil(10_000) { shown("home") }
        assertEquals(listOf(null), results)
        assertEquals("SPECI2014", passport!!.personDetails!!.documentNumber)
    }

    @Test
    fun devModeSkipsTheChipAndVerifiesTheSelfieAndMrz() {
        verificationFlow(dev = true)
        compose.waitUntil(10_000) { shown("home") }
        assertEquals(listOf(null), results)
        assertNull(passport)
    }

    @Test
    fun aChipWithoutItsSecurityObjectFailsTheVerification() {
        ChipIsoDep.files -= 0x011D
        verificationFlow(dev = false)
        touchChip()
        compose.waitUntil(10_000) { shown("Error") }
        click("onExceed")
        click("onTryAgain")
        assertEquals("Passport verification failed", results.single()!!.message)
        assertEquals(true, shown("home"))
    }

    private fun readFlow() {
        open("read") { nav -> addReadPassportRoute(nav, "read", SelfModifier(), { false }, compose.activity) { results += it } }
        click("onContinue")
        click("onContinue")
        click("onContinue")
        enterMrz()
        touchChip()
    }

    @Test
    fun theDetailsOfTheReadHolderAreShownAndConfirmed() {
        readFlow()
        compose.waitUntil(10_000) { shown("Your passport details") }
        for (line in listOf("documentNumber: SPECI2014", "surname: DE BRUIJN", "givenNames: WILLEKE LISELOTTE", "gender: FEMALE", "dateOfBirth: 650310", "nationality: NLD")) {
            assertEquals(line, true, shown("$line (fixed)"))
        }
        click("onPositive")
        assertEquals(listOf(null), results)
        assertEquals(true, shown("home"))
    }
}
