/*
 * Read-only wrapper over a multiplatform credential, which is also handed to the Signable base.
 * Claims and the optional attachment are wrapped again on each call, and attachment() returns null
 * when the model has none.
 */
package com.taldavex.sdk.models

class Credential private constructor(private var credential: com.taldavex.kmp.models.Credential): Signable(credential) {

    override fun toKMP() = credential

    fun types() = credential.types()

    fun claims() = credential.claims().map { Claim.fromKMP(it) }

    fun attachment() = credential.attachment()?.let { Attachment.fromKMP(it) }

    fun created() = credential.created()

    fun validFrom() = credential.validFrom()

    companion object {
        internal fun fromKMP(credential: com.taldavex.kmp.models.Credential) = Credential(credential)
    }
}
