package com.taldavex.sdk.utils

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object Utils {
    /**
     * True on a device strong enough for the accurate face detector: not a low-RAM device and at
     * least four cores.
     */
    fun getDeviceHardwareInfo(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return !activityManager.isLowRamDevice && Runtime.getRuntime().availableProcessors() >= 4
    }

    fun getJpegData(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /**
     * A Play Integrity token bound to nonce (sent URL-safe Base64 as the API asks); throws when Play
     * Integrity refuses.
     */
    suspend fun playIntegrityToken(context: Context, nonce: ByteArray): String = suspendCoroutine { continuation ->
        val request = IntegrityTokenRequest.builder()
            .setNonce(Base64.encodeToString(nonce, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            .build()
        IntegrityManagerFactory.create(context).requestIntegrityToken(request)
            .addOnCompleteListener({ it.run() }) { task ->
                if (task.isSuccessful) continuation.resume(task.result.token())
                else continuation.resumeWithException(task.exception ?: IllegalStateException("no integrity token"))
            }
    }
}
