package passport

import android.os.Parcel
import android.os.Parcelable

/**
 * Rebuilds PersonDetails from the parcel layout that PersonDetails.writeToParcel writes.
 */
class PersonDetailsCreator : Parcelable.Creator<PersonDetails> {
    override fun createFromParcel(parcel: Parcel): PersonDetails = PersonDetails(parcel)

    override fun newArray(size: Int): Array<PersonDetails?> = arrayOfNulls(size)
}
