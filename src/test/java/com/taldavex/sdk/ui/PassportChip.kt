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
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import java.time.Duration
import net.sf.scuba.data.Gender
import net.sf.scuba.tlv.TLVInputStream
import net.sf.scuba.tlv.TLVUtil
import org.jmrtd.Util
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
import passport.PassportData

/**
 * A passport chip that opens only after Basic Access Control with the key from its holder's MRZ:
 * GET CHALLENGE and MUTUAL AUTHENTICATE in the clear, then SELECT and READ BINARY of [files], by file
 * id, under 3DES secure messaging. JMRTD derives the keys and computes the cryptograms.
 */
@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = when {
        data[1] == 0xA4.toByte() && data[2].toInt() == 4 -> OK.also { session = null }
        data[1] == 0x84.toByte() -> ByteArray(8).also { random.nextBytes(it); challenge = it } + OK
        data[1] == 0x82.toByte() -> mutualAuthenticate(data.copyOfRange(5, 45))
        data[0].toInt() and 0x0C != 0x0C -> byteArrayOf(0x69, 0x82.toByte())
        else -> session?.answer(data) ?: byteArrayOf(0x69, 0x88.toByte())
    }

    private fun mutualAuthenticate(command: ByteArray): ByteArray {
        val seed = Util.computeKeySeed(holder.documentNumber, holder.dateOfBirth, holder.dateOfExpiry, "SHA-1", true)
        val (kEnc, kMac) = Util.deriveKey(seed, Util.ENC_MODE) to Util.deriveKey(seed, Util.MAC_MODE)
        val eIfd = command.copyOf(32)
        val s = crypt(Cipher.DECRYPT_MODE, kEnc, eIfd) // RND.IFD, RND.IC, K.IFD
        if (!mac(kMac, eIfd).contentEquals(command.copyOfRange(32, 40)) || !s.copyOfRange(8, 16).contentEquals(challenge)) {
            return byteArrayOf(0x63, 0)
        }
        val kIc = ByteArray(16).also { random.nextBytes(it) }
        val eIc = crypt(Cipher.ENCRYPT_MODE, kEnc, challenge + s.copyOf(8) + kIc)
        val sessionSeed = ByteArray(16) { (s[16 + it].toInt() xor kIc[it].toInt()).toByte() }
        session = Session(sessionSeed, ByteBuffer.wrap(challenge.copyOfRange(4, 8) + s.copyOfRange(4, 8)).long)
        return eIc + mac(kMac, eIc) + OK
    }

    private class Session(seed: ByteArray, var ssc: Long) {
        val kEnc: SecretKey = Util.deriveKey(seed, Util.ENC_MODE)
        val kMac: SecretKey = Util.deriveKey(seed, Util.MAC_MODE)

        private fun counter() = ByteBuffer.allocate(8).putLong(++ssc).array()

        // The command's data objects are checked against their MAC; the reply is encrypted and MACed.
        fun answer(apdu: ByteArray): ByteArray {
            val objects = apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xff))
            val macked = objects.copyOf(objects.size - 10)
            if (!mac(kMac, counter() + Util.pad(apdu.copyOf(4), 8) + macked).contentEquals(objects.copyOfRange(objects.size - 8, objects.size))) {
                return byteArrayOf(0x69, 0x88.toByte())
            }
            val input = TLVInputStream(macked.inputStream())
            val values = generateSequence { if (input.available() > 0) input.readTag() to input.run { readLength(); readValue() } else null }.toMap()
            val (reply, status) = if (apdu[1] == 0xA4.toByte()) {
                val id = Util.unpad(crypt(Cipher.DECRYPT_MODE, kEnc, values.getValue(0x87).let { it.copyOfRange(1, it.size) }))
                selected = files[(id[0].toInt() and 0xff shl 8) or (id[1].toInt() and 0xff)]
                byteArrayOf() to if (selected == null) byteArrayOf(0x6A, 0x82.toByte()) else OK
            } else {
                val file = selected!!
                val offset = (apdu[2].toInt() and 0x7f shl 8) or (apdu[3].toInt() and 0xff)
                val length = (values.getValue(0x97).last().toInt() and 0xff).let { if (it == 0) 256 else it }
                file.copyOfRange(offset, minOf(offset + length, file.size)) to OK
            }
            val encrypted = if (reply.isEmpty()) reply else TLVUtil.wrapDO(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, kEnc, Util.pad(reply, 8)))
            val body = encrypted + byteArrayOf(0x99.toByte(), 2) + status
            return body + byteArrayOf(0x8E.toByte(), 8) + mac(kMac, counter() + body) + OK
        }
    }

    companion object {
        private val OK = byteArrayOf(0x90.toByte(), 0)
        private val random = SecureRandom()
        private var challenge = ByteArray(8)
        private var session: Session? = null

        private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
            Util.getCipher("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

        private fun mac(key: SecretKey, data: ByteArray): ByteArray =
            Util.getMac("ISO9797Alg3Mac").apply { init(key) }.doFinal(Util.pad(data, 8))

        var files = mapOf<Int, ByteArray>()
        private var selected: ByteArray? = null

        // The holder the chip is made for, a photo of 8 x 6 pixels, and the files of that chip.
        val holder = MRZInfo("P", "NLD", "DE<BRUIJN", "WILLEKE<LISELOTTE", "SPECI2014", "NLD", "650310", Gender.FEMALE, "240309", "")
        val wrongMrz = MRZInfo("P", "NLD", "DE<BRUIJN", "WILLEKE<LISELOTTE", "ZZ0000000", "NLD", "010101", Gender.FEMALE, "010101", "")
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

        // What a read of that chip gives.
        val readData by lazy { PassportData(mapOf("dg1" to chip[0x0101]!!, "dg2" to chip[0x0102]!!, "sod" to chip[0x011D]!!)) }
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

// Types the holder's (or the given) document number and dates, then presses [submit].
internal fun AndroidComposeTestRule<*, ComponentActivity>.enterHolderMrz(submit: String, mrz: MRZInfo = ChipIsoDep.holder) {
    onNodeWithContentDescription("documentNumber").performTextInput(mrz.documentNumber)
    onNodeWithContentDescription("dateOfBirth").performTextInput(mrz.dateOfBirth)
    onNodeWithContentDescription("dateOfExpiry").performTextInput(mrz.dateOfExpiry)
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
