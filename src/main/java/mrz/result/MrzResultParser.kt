package mrz.result

import android.graphics.Bitmap
import com.google.mlkit.vision.text.Text
import org.jmrtd.lds.icao.MRZInfo

/**
 * Finds the machine-readable zone in recognised text: two lines of 44 characters on a passport
 * (TD3), three lines of 30 on an identity card (TD1). Frames without the zone are left unanswered.
 */
object MrzResultParser {

    private val mrzChars = Regex("[A-Z0-9<]+")

    fun parse(bitmap: Bitmap?, documentType: String, text: Text, callback: MrzResultCallback) {
        val passport = documentType == "PassportCredential"
        val lineLength = if (passport) 44 else 30
        val lineCount = if (passport) 2 else 3

        // OCR splits the zone at its filler characters; the spaces it puts there are dropped.
        val lines = text.textBlocks.flatMap { it.lines }
            .map { it.text.replace(" ", "").uppercase() }
            .filter { it.length == lineLength && mrzChars.matches(it) }
        // The zone is at the bottom of the document, so its lines are the last ones read.
        if (lines.size < lineCount) return
        val mrz = lines.takeLast(lineCount).joinToString("\n")

        // JMRTD keeps the check digits it reads; a copy built from the fields gets them computed.
        // The two zones match only when every check digit, the composite one included, is right.
        val (mrzInfo, computed) = try {
            val read = MRZInfo(mrz)
            read to with(read) {
                if (passport) MRZInfo.createTD3MRZInfo(
                    documentCode, issuingState, primaryIdentifier, secondaryIdentifier, documentNumber,
                    nationality, dateOfBirth, gender, dateOfExpiry, personalNumber
                ) else MRZInfo.createTD1MRZInfo(
                    documentCode, issuingState, documentNumber, optionalData1, dateOfBirth, gender,
                    dateOfExpiry, nationality, optionalData2, primaryIdentifier, secondaryIdentifier
                )
            }
        } catch (e: Exception) {
            callback.onFailure(e)
            return
        }
        if (computed.toString() == mrzInfo.toString()) {
            callback.onSuccess(mrz, mrzInfo, bitmap)
        } else {
            callback.onCheckFailure(mrzInfo)
        }
    }
}
