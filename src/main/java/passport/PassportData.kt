package passport

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import java.io.InputStream

/**
 * What the chip of a passport or ID card gave: the holder's details from DG1, the face photo from
 * DG2, and the raw files as read, which verification sends on as they are.
 */
class PassportData(val dataGroups: Map<String, ByteArray>) {

    val personDetails: PersonDetails?
    val photo: Bitmap?

    init {
        personDetails = dataGroups["dg1"]?.let { bytes ->
            val mrz = DG1File(bytes.inputStream()).mrzInfo
            PersonDetails().apply {
                documentCode = mrz.documentCode
                issuingState = mrz.issuingState
                // The MRZ pads names with '<'; the holder's names read with spaces.
                primaryIdentifier = mrz.primaryIdentifier.replace("<", " ").trim()
                secondaryIdentifier = mrz.secondaryIdentifier.replace("<", " ").trim()
                nationality = mrz.nationality
                documentNumber = mrz.documentNumber
                dateOfBirth = mrz.dateOfBirth
                dateOfExpiry = mrz.dateOfExpiry
                optionalData1 = mrz.optionalData1
                optionalData2 = mrz.optionalData2
                gender = mrz.gender
            }
        }
        // The first face image of DG2. A chip that stores it as JPEG 2000 gives no photo, as
        // Android cannot decode that format.
        photo = dataGroups["dg2"]?.let { bytes ->
            DG2File(bytes.inputStream()).faceInfos.flatMap { it.faceImageInfos }.firstOrNull()?.let {
                BitmapFactory.decodeStream(it.imageInputStream)
            }
        }
    }

    override fun toString() = "PassportData\n" +
            " dataGroups:" + dataGroups.mapValues { it.value.size } + "\n" +
            " photo:" + photo?.let { "${it.width}x${it.height}" } + "\n" +
            " " + personDetails

    companion object {
        private val files = linkedMapOf(
            "dg1" to PassportService.EF_DG1,
            "dg2" to PassportService.EF_DG2,
            "sod" to PassportService.EF_SOD,
        )

        /**
         * Reads DG1, DG2 and the document security object through [open], which gives a file of
         * the chip by its id.
         */
        fun read(open: (Short) -> InputStream) =
            PassportData(files.mapValues { (_, fid) -> open(fid).use { it.readBytes() } })
    }
}
