@file:JvmName("PassportVerificationFlowKt")

package com.taldavex.sdk.ui

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.taldavex.sdk.SelfSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.sf.scuba.smartcards.IsoDepCardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.icao.MRZInfo
import passport.PassportData

fun startReadingNFC(
    activity: Activity,
    mrzInfo: MRZInfo,
    tag: Tag? = null,
    callback: (PassportData?, Exception?) -> Unit
) {
    // Without a tag, the adapter is put in reader mode and the first chip it finds is read.
    if (tag == null) {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        if (adapter == null) {
            callback(null, Exception("NFC is not available"))
            return
        }
        adapter.enableReaderMode(
            activity,
            { found -> startReadingNFC(activity, mrzInfo, found, callback) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null
        )
        return
    }
    // The chip is read off the main thread.
    CoroutineScope(Dispatchers.IO).launch {
        handleNFC(activity, mrzInfo, tag, callback)
    }
}

/**
 * Ends the reader mode that startReadingNFC turned on.
 */
fun disableNFC(activity: Activity) {
    NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
}

/**
 * Opens the chip with the access key from the MRZ (PACE where the chip offers it, else BAC) and
 * reads its data groups. The callback gets the data, or the exception that stopped the read.
 */
fun handleNFC(
    activity: Activity,
    mrzInfo: MRZInfo,
    tag: Tag,
    callback: (PassportData?, Exception?) -> Unit
) {
    val passportData = try {
        val isoDep = IsoDep.get(tag) ?: throw Exception("not an ISO-DEP chip")
        isoDep.timeout = 10000
        val cardService = IsoDepCardService(isoDep)
        cardService.open()
        val service = PassportService(
            cardService,
            PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
            PassportService.DEFAULT_MAX_BLOCKSIZE,
            false,
            false
        )
        service.open()
        val bacKey = BACKey(mrzInfo.documentNumber, mrzInfo.dateOfBirth, mrzInfo.dateOfExpiry)
        var paceSucceeded = false
        try {
            val cardAccess = CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS))
            cardAccess.securityInfos.filterIsInstance<PACEInfo>().firstOrNull()?.let {
                service.doPACE(bacKey, it.objectIdentifier, PACEInfo.toParameterSpec(it.parameterId), null)
                paceSucceeded = true
            }
        } catch (e: Exception) {
            // A chip without EF.CardAccess offers no PACE; BAC follows.
            SelfSDK.logDebug("PACE not done: ${e.message}")
        }
        service.sendSelectApplet(paceSucceeded)
        if (!paceSucceeded) {
            service.doBAC(bacKey)
        }
        val data = PassportData.read { fid -> service.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE) }
        service.close()
        data
    } catch (e: Exception) {
        SelfSDK.logDebug(e.stackTraceToString())
        callback(null, e)
        return
    }
    callback(passportData, null)
}
