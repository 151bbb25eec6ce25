package mrz.result

import android.graphics.Bitmap
import org.jmrtd.lds.icao.MRZInfo

/** Receives what MrzResultParser makes of one recognised frame. */
interface MrzResultCallback {
    /** The MRZ lines were found and every check digit matches. */
    fun onSuccess(mrz: String, mrzInfo: MRZInfo, bitmap: Bitmap?)

    /** The MRZ lines were read, but a check digit does not match its field. */
    fun onCheckFailure(mrzInfo: MRZInfo)

    fun onFailure(e: Exception)
}
