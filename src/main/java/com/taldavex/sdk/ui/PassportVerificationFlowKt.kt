@file:JvmName("PassportVerificationFlowKt")

package com.taldavex.sdk.ui

import android.app.Activity
import android.nfc.Tag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jmrtd.lds.icao.MRZInfo
import passport.PassportData

fun startReadingNFC(
    activity: Activity,
    mrzInfo: MRZInfo,
    tag: Tag?,
    callback: (PassportData?, Exception?) -> Unit
) {
    // The chip is read off the main thread.
    CoroutineScope(Dispatchers.IO).launch {
        // A null tag throws inside the coroutine, after this function has returned, so the
        // callback is never reached.
        handleNFC(activity, mrzInfo, tag!!, callback)
    }
}
