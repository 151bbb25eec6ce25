package passport

import android.os.Parcel
import net.sf.scuba.data.Gender
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonDetailsTest {
    private fun roundTrip(details: PersonDetails): PersonDetails {
        val parcel = Parcel.obtain()
        details.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return (PersonDetails.CREATOR.createFromParcel(parcel) as PersonDetails).also { parcel.recycle() }
    }

    @Test
    fun everyFieldComesBackAndAbsentOnesStayAbsent() {
        val details = PersonDetails().apply {
            documentCode = "P"
            issuingState = "NLD"
            primaryIdentifier = "DE BRUIJN"
            // secondaryIdentifier and optionalData1 left out, between written fields
            nationality = "NLD"
            documentNumber = "SPECI2014"
            dateOfBirth = "650310"
            dateOfExpiry = "240309"
            optionalData2 = "9"
            gender = Gender.FEMALE
        }
        assertEquals(details.toString(), roundTrip(details).toString())
    }

    @Test
    fun aMissingGenderComesBackUnknown() {
        val back = roundTrip(PersonDetails().apply { gender = null; documentNumber = "X1" })
        assertEquals(Gender.UNKNOWN, back.gender)
        assertEquals("X1", back.documentNumber)
        assertEquals(null, back.issuingState)
    }
}
