/*
 * Wraps a KMP credential response behind the SDK Message interface, forwarding each getter to the
 * wrapped object and converting status and credential types between the two model layers.
 * Instances come from fromKMP, which adopts an existing KMP object, or from Builder.build, which
 * validates fields and constructs a new KMP object. toKMP returns that same wrapped reference.
 */
package com.taldavex.sdk.models

@Suppress("unused")
class CredentialResponse private constructor(private var credentialResponse: com.taldavex.kmp.models.CredentialResponse) : Message {
    companion object {
        internal fun fromKMP(credentialResponse: com.taldavex.kmp.models.CredentialResponse): CredentialResponse {
            return CredentialResponse(credentialResponse)
        }
    }

    internal fun toKMP(): com.taldavex.kmp.models.CredentialResponse {
        return credentialResponse
    }

    fun status(): ResponseStatus {
        // Enum constants are matched by name, so a KMP status with no same-named SDK constant
        // makes valueOf throw IllegalArgumentException.
        return ResponseStatus.valueOf(credentialResponse.status().name)
    }

    fun requestId(): String {
        return credentialResponse.requestId()
    }

    fun types(): List<String> {
        return credentialResponse.types()
    }

    fun credentials(): List<Credential> {
        // The KMP list is mapped again on every call, so each call returns new Credential
        // wrappers.
        return credentialResponse.credentials().map { credential -> Credential.fromKMP(credential) }
    }

    override fun id(): String {
        return credentialResponse.id()
    }

    override fun toIdentifier(): String {
        return credentialResponse.toIdentifier()
    }

    override fun fromIdentifier(): String {
        return credentialResponse.fromIdentifier()
    }

    override fun properties(): Map<String, String> {
        return credentialResponse.properties()
    }

    class Builder {
        /**
         * ResponseStatus.none means unset, and build rejects it, so setStatus must be called with
         * another value.
         */
        private var status: ResponseStatus = ResponseStatus.none
        private var toIdentifier: String = ""
        private var fromIdentifier: String = ""
        private var requestId: String = ""
        private var types: List<String> = listOf()
        private val credentials: MutableList<Credential> = ArrayList()

        fun setToIdentifier(toIdentifier: String): Builder {
            this.toIdentifier = toIdentifier
            return this
        }

        fun setFromIdentifier(fromIdentifier: String): Builder {
            this.fromIdentifier = fromIdentifier
            return this
        }

        fun setStatus(status: ResponseStatus): Builder {
            this.status = status
            return this
        }

        fun setRequestId(requestId: String): Builder {
            this.requestId = requestId
            return this
        }

        fun setTypes(types: List<String>): Builder {
            this.types = types
            return this
        }

        fun setCredentials(credentials: List<Credential>): Builder {
            // Clearing first makes each call replace earlier credentials instead of appending to
            // them. The elements are copied, so later changes to the caller's list do not reach
            // the builder.
            this.credentials.clear()
            this.credentials.addAll(credentials)
            return this
        }

        fun build(): CredentialResponse {
            // A whitespace-only toIdentifier fails because of isBlank, while requestId is checked
            // only with isEmpty, so a single space passes. fromIdentifier and types are never
            // checked.
            if (toIdentifier.isBlank()) { throw IllegalArgumentException("toIdentifier is required") }
            if (status == ResponseStatus.none) { throw IllegalArgumentException("status is required") }
            if (requestId.isEmpty()) { throw IllegalArgumentException("requestId is required") }

            return CredentialResponse(com.taldavex.kmp.models.CredentialResponse(
                toIdentifier,
                fromIdentifier,
                requestId,
                types,
                com.taldavex.kmp.models.ResponseStatus.valueOf(status.name),
                credentials.map { credential -> credential.toKMP() }
            ))
        }
    }
}
