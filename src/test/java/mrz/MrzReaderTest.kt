/*
 * Tests the MRZ parser on ML Kit Text built by hand, and the camera reader's timing. The parser
 * reports through MrzResultCallback with onSuccess, onCheckFailure or onFailure. Each report is
 * written into results as a short string, so one assertion covers a whole sequence. The reader
 * test wires the same outcomes through MrzReader.start's lambdas and feeds frames to its text
 * processor before and after a timer.
 */
package mrz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import androidx.camera.view.PreviewView
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import app.camera.GraphicOverlay
import com.google.mlkit.vision.text.Text
import mrz.result.MrzResultCallback
import mrz.result.MrzResultParser
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scanner.setUpVision
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MrzReaderTest {
    // ICAO 9303 specimens: a passport (TD3) and an identity card (TD1).
    private val passport = arrayOf(
        "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
        "L898902C36UTO7408122F1204159ZE184226B<<<<<10",
    )
    private val card = arrayOf(
        "I<UTOD231458907<<<<<<<<<<<<<<<",
        "7408122F1204159UTO<<<<<<<<<<<6",
        "ERIKSSON<<ANNA<MARIA<<<<<<<<<<",
    )

    /** Recognised text as ML Kit gives it: the page's other text, then the zone, in one block. */
    private fun recognised(vararg lines: String) = Text(lines.joinToString("\n"), listOf(
        Text.TextBlock(lines.joinToString("\n"), Rect(), emptyList<Any>(), "und", null,
            lines.map { Text.Line(it, Rect(), emptyList<Any>(), "und", null, emptyList<Any>(), 0f, 1f) })
    ))

    /**
     * One string per report, in call order.
     */
    private val results = mutableListOf<String>()

    private val callback = object : MrzResultCallback {
        // The success string carries the zone as the parser returns it, so the test also sees
        // which lines were kept.
        override fun onSuccess(mrz: String, mrzInfo: MRZInfo, bitmap: Bitmap?) { results += "ok ${mrzInfo.documentNumber} $mrz" }
        override fun onCheckFailure(mrzInfo: MRZInfo) { results += "check ${mrzInfo.documentNumber}" }
        override fun onFailure(e: Exception) { results += "failure" }
    }

    @Test
    fun parsesPassportAndIdCardZonesAndTellsCheckDigitFailuresApart() {
        // The page text before the zone is dropped: the expected success string holds only the two
        // zone lines.
        MrzResultParser.parse(null, "PassportCredential", recognised("PASSPORT", "UTOPIA", *passport), callback)
        // OCR puts spaces into runs of fillers; a wrong document-number check digit (5, not 6).
        MrzResultParser.parse(null, "PassportCredential", recognised(passport[0].replace("<<<<<<<<", "<<< <<<<<"), passport[1].replace("C36", "C35")), callback)
        // The card's document number, D23145890, comes from its first line and is reported again
        // for the check failure below.
        MrzResultParser.parse(null, "IdentityCardCredential", recognised("IDENTITY CARD", *card), callback)
        // A wrong date-of-expiry check digit (8, not 9).
        MrzResultParser.parse(null, "IdentityCardCredential", recognised(card[0], card[1].replace("F1204159", "F1204158"), card[2]), callback)
        assertEquals(listOf(
            "ok L898902C3 ${passport.joinToString("\n")}",
            "check L898902C3",
            "ok D23145890 ${card.joinToString("\n")}",
            "check D23145890",
        ), results)
    }

    @Test
    fun leavesTextWithoutAWholeZoneAndReportsAnUnreadableOne() {
        // A card's zone read for a passport, one line missing, and a visa's zone (a passport's shape).
        MrzResultParser.parse(null, "PassportCredential", recognised(*card), callback)
        MrzResultParser.parse(null, "IdentityCardCredential", recognised(card[0], card[1]), callback)
        // Between them the three inputs bring one failure report and no success or check failure.
        MrzResultParser.parse(null, "PassportCredential", recognised(passport[0].replace("P<", "V<"), passport[1]), callback)
        assertEquals(listOf("failure"), results)
    }

    @Test
    fun readerReadsTextOnlyAfterItsTimerAndGivesOneResult() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        setUpVision(context)
        val reader = MrzReader()
        val statuses = mutableListOf<MrzScanStatus>()
        val preview = PreviewView(context).apply { layout(0, 0, 1080, 1920) }
        reader.start("PassportCredential", context, Robolectric.setupActivity(ComponentActivity::class.java), GraphicOverlay(context), preview,
            { statuses += it }, { results += "error" }, { results += "check" }, { mrz, info, _ -> results += "${info.documentNumber} $mrz" })
        val frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        // textProcessor is set up by start, so it is read only after start.
        val processor = reader.textProcessor!!

        // A frame before the timer has run gives no result.
        processor.processFrame(recognised(*passport), GraphicOverlay(context), frame)
        assertEquals(emptyList<String>(), results)
        MrzTimeoutTimer(3000L, mrzReader = reader).start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After the 3000 ms timer has run, two frames give exactly one result, and the only status
        // reported is Info.
        repeat(2) { processor.processFrame(recognised(*passport), GraphicOverlay(context), frame) }
        assertEquals(listOf("L898902C3 ${passport.joinToString("\n")}"), results)
        assertEquals(listOf(MrzScanStatus.Info), statuses)
        reader.stop()
    }
}
