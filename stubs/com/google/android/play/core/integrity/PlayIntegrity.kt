// Stand-in for Google Play Integrity (com.google.android.play:integrity, not served on Maven Central).
// It has no key and no Play services behind it, so every token request is refused: the returned task
// always fails with IntegrityServiceException (API not available).
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class IntegrityServiceException(val errorCode: Int) : Exception("Integrity API error ($errorCode): Play Integrity is not available")

class IntegrityTokenResponse private constructor(private val token: String) {
    fun token(): String = token
}

class IntegrityTokenRequest private constructor(val nonce: String) {
    class Builder {
        private var nonce = ""
        fun setNonce(nonce: String) = apply { this.nonce = nonce }
        fun build() = IntegrityTokenRequest(nonce)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

interface IntegrityManager {
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse>
}

object IntegrityManagerFactory {
    /** API_NOT_AVAILABLE in Play Integrity's error codes. */
    private const val API_NOT_AVAILABLE = -1

    @JvmStatic
    fun create(context: Context): IntegrityManager = object : IntegrityManager {
        override fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> =
            Tasks.forException(IntegrityServiceException(API_NOT_AVAILABLE))
    }
}
