/*
 * Wraps a multiplatform credential request behind the Message interface. The request asks for
 * claims, described by detail Claim wrappers, and lists credential types. The Builder collects the
 * fields and converts the details to models with toKMP. It then builds the model, and the internal
 * fromKMP wraps incoming models. Accessors read through, and details() wraps the claims again on
 * each call.
 */
package com.taldavex.sdk.models

class CredentialRequest private constructor(private var credentialRequest: com.taldavex.kmp.models.CredentialRequest): Message {

    internal fun toKMP() = credentialRequest

    fun details() = credentialRequest.details().map { Claim.fromKMP(it) }

    fun types() = credentialRequest.types()

    override fun id() = credentialRequest.id()

    override fun toIdentifier() = credentialRequest.toIdentifier()

    override fun fromIdentifier() = credentialRequest.fromIdentifier()

    override fun properties() = credentialRequest.properties()

    class Builder {
         fun setId(id: String): Builder {
            this.id = id
            return this
        }

         fun setToIdentifier(toIdentifier: String): Builder {
            this.toIdentifier = toIdentifier
            return this
        }

         fun setFromIdentifier(fromIdentifier: String): Builder {
            this.fromIdentifier = fromIdentifier
            return this
        }

         fun setDetails(details: List<Claim>): Builder {
            // Replaces the details and copies them, so the caller's list can change afterwards
            // without effect.
            this.details.clear()
            this.details.addAll(details)
            return this
        }

         // Keeps the caller's list itself, and an empty list is accepted.
         fun setTypes(types: List<String>): Builder {
            this.types = types
            return this
        }


        fun build(): CredentialRequest {
            // Only the recipient is checked; a blank one throws IllegalArgumentException. The id
            // and sender pass as empty strings if never set.
            require(toIdentifier.isNotBlank()) { "toIdentifier is required" }
            // The model takes types before details, which is the reverse of the order in which the
            // builder declares them.
            val kmp = com.taldavex.kmp.models.CredentialRequest(id, toIdentifier, fromIdentifier, types, details.map { it.toKMP() })
            return CredentialRequest(kmp)
        }

        private var id: String = ""
        private var toIdentifier: String = ""
        private var fromIdentifier: String = ""
        private val details: MutableList<Claim> = mutableListOf()
        private var types: List<String> = emptyList()
    }

    companion object {
        internal fun fromKMP(credentialRequest: com.taldavex.kmp.models.CredentialRequest) = CredentialRequest(credentialRequest)
    }
}
