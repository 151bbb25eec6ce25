package com.taldavex.sdk.ui

import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.camera.pass
import app.camera.passingMoves
import app.camera.startFrontCamera
import java.io.ByteArrayOutputStream
import java.time.Duration
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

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

        // The holder the chip is made for, a photo of 8 x 6 pixels, and the files of that chip.
        val holder = MRZInfo("P", "NLD", "DE<BRUIJN", "WILLEKE<LISELOTTE", "SPECI2014", "NLD", "650310", Gender.FEMALE, "240309", "")
        val jpeg by lazy { ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray() }
        val chip by lazy {
            mapOf(
                0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61, 0x75)).encoded,
                0x0101 to DG1File(holder).encoded,
                0x0102 to DG2File(listOf(FaceInfo(listOf(FaceImageInfo(
                    Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, 0, 0, IntArray(3), IntArray(3), 1, 1, 0, 0, 0,
                    emptyArray(), 8, 6, jpeg.inputStream(), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
                ))))).encoded,
                0x011D to byteArrayOf(0x77, 3, 1, 2, 3),
            )
        }
    }
}

private fun AndroidComposeTestRule<*, ComponentActivity>.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

private fun AndroidComposeTestRule<*, ComponentActivity>.click(label: String) {
    onNodeWithText(label).performClick()
    waitForIdle()
}

// From the liveness intro, shows the camera a face that turns left or right, or looks up or down,
// and back, as the challenge it is given asks.
internal fun AndroidComposeTestRule<*, ComponentActivity>.passLivenessChallenge() {
    click("onStart")
    startFrontCamera().pass(passingMoves.keys.single { shown(it.name) })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

// Types the holder's document number and dates, then presses [submit].
internal fun AndroidComposeTestRule<*, ComponentActivity>.enterHolderMrz(submit: String) {
    onNodeWithContentDescription("documentNumber").performTextInput(ChipIsoDep.holder.documentNumber)
    onNodeWithContentDescription("dateOfBirth").performTextInput(ChipIsoDep.holder.dateOfBirth)
    onNodeWithContentDescription("dateOfExpiry").performTextInput(ChipIsoDep.holder.dateOfExpiry)
    click(submit)
}

// The phone finds the chip once the scan screen has turned reader mode on.
internal fun AndroidComposeTestRule<*, ComponentActivity>.touchChip() {
    val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
    waitUntil(5_000) { adapter.isInReaderMode }
    adapter.dispatchTagDiscovered(chipTag())
}

internal fun chipTag(tech: Int = TagTechnology.ISO_DEP) = ReflectionHelpers.callStaticMethod<Tag>(
    Tag::class.java, "createMockTag", from(ByteArray::class.java, byteArrayOf(1)),
    from(IntArray::class.java, intArrayOf(tech)), from(Array<Bundle>::class.java, arrayOf(Bundle())),
    from(Long::class.javaPrimitiveType, 0L)
)

// A chip read's timer ticks once more, on a background thread, after its screen has gone. Its write
// must reach Compose before Robolectric resets the main looper, or later tests never idle.
internal fun AndroidComposeTestRule<*, ComponentActivity>.letTheChipTimerStop() {
    Thread.sleep(1_100)
    waitForIdle()
}
