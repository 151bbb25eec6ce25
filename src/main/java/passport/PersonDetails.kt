/*
 * Holds a person's document details as nullable strings plus a gender, and carries them between
 * Android components as a Parcelable. writeToParcel writes each field as an int flag followed by
 * its value only when the flag is 1, and the Parcel constructor reads the same flag-then-value
 * pairs back in the same field order. Gender travels as its enum constant name. Both methods must
 * keep that order identical, or every later read picks up the wrong value.
 */
package passport

import android.os.Parcel
import android.os.Parcelable
import net.sf.scuba.data.Gender

class PersonDetails() : Parcelable {

    var documentCode: String? = null
    var issuingState: String? = null
    var primaryIdentifier: String? = null
    var secondaryIdentifier: String? = null
    var nationality: String? = null
    var documentNumber: String? = null
    var dateOfBirth: String? = null
    var dateOfExpiry: String? = null
    var optionalData1: String? = null
    var optionalData2: String? = null
    /**
     * Because this starts as UNKNOWN instead of null, a fresh instance writes flag 1 followed by
     * "UNKNOWN".
     */
    var gender: Gender? = Gender.UNKNOWN

    override fun describeContents(): Int {
        return 0
    }


    /**
     * For each field, writes 1 and then the string when the field is non-null, otherwise only 0,
     * so a null costs one int and no string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val anInt = if (documentCode !== null)
            1
        else
            0
        dest.writeInt(anInt)
        if (documentCode !==null)
            dest.writeString(documentCode)

        dest.writeInt(if (issuingState !== null) 1 else 0)
        if (issuingState !==null)
            dest.writeString(issuingState)

        dest.writeInt(if (primaryIdentifier !== null) 1 else 0)
        if (primaryIdentifier !== null)
            dest.writeString(primaryIdentifier)

        dest.writeInt(if (secondaryIdentifier !== null) 1 else 0)
        if (secondaryIdentifier !== null)
            dest.writeString(secondaryIdentifier)

        dest.writeInt(if (nationality !== null) 1 else 0)
        if (nationality !== null)
            dest.writeString(nationality)

        dest.writeInt(if (documentNumber !== null) 1 else 0)
        if (documentNumber !== null)
            dest.writeString(documentNumber)

        dest.writeInt(if (dateOfBirth !== null) 1 else 0)
        if (dateOfBirth !== null)
            dest.writeString(dateOfBirth)

        dest.writeInt(if (dateOfExpiry !== null) 1 else 0)
        if (dateOfExpiry !== null)
            dest.writeString(dateOfExpiry)

        dest.writeInt(if (optionalData1 !== null) 1 else 0)
        if (optionalData1 !== null)
            dest.writeString(optionalData1)

        dest.writeInt(if (optionalData2 !== null) 1 else 0)
        if (optionalData2 !== null)
            dest.writeString(optionalData2)

        dest.writeInt(if (gender !== null) 1 else 0)
        if (gender !== null)
            // Stores the constant name, so Gender.UNKNOWN is written as flag 1 then "UNKNOWN".
            dest.writeString(gender!!.name)

    }


    /**
     * A flag other than 1 leaves the field null without consuming a string, which keeps it aligned
     * with the writer's skipped values.
     */
    constructor(parcel: Parcel) : this() {

        documentCode = if(parcel.readInt()==1) parcel.readString() else null
        issuingState = if(parcel.readInt()==1) parcel.readString() else null
        primaryIdentifier = if(parcel.readInt()==1) parcel.readString() else null
        secondaryIdentifier = if(parcel.readInt()==1) parcel.readString() else null
        nationality = if(parcel.readInt()==1) parcel.readString() else null
        documentNumber = if(parcel.readInt()==1) parcel.readString() else null
        dateOfBirth = if(parcel.readInt()==1) parcel.readString() else null
        dateOfExpiry = if(parcel.readInt()==1) parcel.readString() else null
        optionalData1 = if(parcel.readInt()==1) parcel.readString() else null
        optionalData2 = if(parcel.readInt()==1) parcel.readString() else null

        // When the flag is 0, gender keeps its UNKNOWN initializer. valueOf throws
        // IllegalArgumentException for a name that is not a Gender constant.
        if (parcel.readInt() == 1) {
            gender = Gender.valueOf(parcel.readString()!!)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = PersonDetailsCreator()
    }

    /**
     * Prints null fields as "null" and lists gender before the optional data, which differs from
     * the parcel order.
     */
    override fun toString() = "PersonDetails\n" +
            " documentCode:" + documentCode + "\n" +
            " issuingState:" + issuingState + "\n" +
            " primaryIdentifier:" + primaryIdentifier + "\n" +
            " secondaryIdentifier:" + secondaryIdentifier + "\n" +
            " nationality:" + nationality + "\n" +
            " documentNumber:" + documentNumber + "\n" +
            " dateOfBirth:" + dateOfBirth + "\n" +
            " dateOfExpiry:" + dateOfExpiry + "\n" +
            " gender:" + gender + "\n" +
            " optionalData1:" + optionalData1 + "\n" +
            " optionalData2:" + optionalData2

}
