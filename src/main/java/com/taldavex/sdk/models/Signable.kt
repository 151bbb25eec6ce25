package com.taldavex.sdk.models

/**
 * Both the class and toKMP are open, so a subclass may override toKMP to return its own kmp
 * object.
 */
open class Signable(private val signable: com.taldavex.kmp.models.Signable) {
    /**
     * @return underlying object
     */
    internal open fun toKMP(): com.taldavex.kmp.models.Signable = signable

    /**
     * @return raw data of this object
     */
    fun data(): ByteArray = signable.data()

    /**
     * @return the identifier of the issuer of this object
     */
    fun issuer(): String = signable.issuer()

    companion object {
        internal fun fromKMP(signable: com.taldavex.kmp.models.Signable): Signable = Signable(signable)
    }
}
