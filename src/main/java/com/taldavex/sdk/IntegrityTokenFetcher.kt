package com.taldavex.sdk

import android.content.Context
import com.taldavex.sdk.utils.Utils
import kotlin.coroutines.cancellation.CancellationException

class IntegrityTokenFetcher(val context: Context, val nonce: ByteArray, val params: LinkedHashMap<String,String>){

    suspend fun fetch(): Unit {
        try {
            val token = Utils.playIntegrityToken(context, nonce)
            // An empty token is not stored, so "idToken" is present only when a real token was
            // obtained.
            if (token.isNotEmpty()) {
                params["idToken"] = token
            }
        } catch (e: Exception) {
            // The integrity token is optional; on failure params are left unchanged. A cancelled
            // caller still stops.
            if (e is CancellationException) throw e
        }
    }
}
