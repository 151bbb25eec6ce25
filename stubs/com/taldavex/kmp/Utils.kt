// Stand-in for the core library's Utils (the core library is not served on Maven Central): hashing.
package com.taldavex.kmp

import org.bouncycastle.jcajce.provider.digest.SHA3

object Utils {
    /**
     * SHA3-256 of bytes as lower-case hex (Bouncy Castle's digest, as older Android has no SHA3).
     */
    fun sha3(bytes: ByteArray): String =
        SHA3.Digest256().digest(bytes).joinToString("") { "%02x".format(it) }
}
