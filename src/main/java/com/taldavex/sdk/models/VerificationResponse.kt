/*
 * Wraps a KMP VerificationResponse in a public SDK class that implements Message, with the same
 * fromKMP, toKMP and Builder pattern as the request wrapper. Status moves between the SDK and KMP
 * ResponseStatus enums by constant name through valueOf. That call throws IllegalArgumentException
 * if a name exists in one enum but not the other. Credentials are converted one by one in each
 * direction. Unlike the request builder, this builder validates nothing.
 */
package com.taldavex.sdk.models

class VerificationResponse private constructor(private val verificationResponse: com.taldavex.kmp.models.VerificationResponse): Message {

    companion object {
        internal fun fromKMP(verificationResponse: com.taldavex.kmp.models.VerificationResponse): VerificationResponse {
            return VerificationResponse(verificationResponse)
        }
    }

    internal fun toKMP(): com.taldavex.kmp.models.VerificationResponse {
        return this.verificationResponse
    }

    fun requestId(): String {
        return this.verificationResponse.requestId()
    }

    fun status(): ResponseStatus {
        // Looks up the SDK constant with the same name as the KMP one, so a KMP status named none
        // becomes ResponseStatus.none.
        return ResponseStatus.valueOf(this.verificationResponse.status().name)
    }

    fun types(): List<String> {
        return this.verificationResponse.types()
    }

    /**
     * Returns a fresh list on each call, wrapping every KMP credential with Credential.fromKMP in
     * its original order.
     */
    fun credentials(): List<Credential> {
        val credentials = mutableListOf<Credential>()
        this.verificationResponse.credentials().forEach {
            credentials.add(Credential.fromKMP(it))
        }
        return credentials
    }

    override fun id(): String {
        return this.verificationResponse.id()
    }

    override fun toIdentifier(): String {
        return this.verificationResponse.toIdentifier()
    }

    override fun fromIdentifier(): String {
        return this.verificationResponse.fromIdentifier()
    }

    override fun properties(): Map<String, String> {
        return this.verificationResponse.properties()
    }

    fun addProperties(values: Map<String, String>) {
        return this.verificationResponse.addProperties(values)
    }

    class Builder {

        /**
         * Defaults are empty strings, ResponseStatus.none, no types and no credentials, and build
         * accepts all of them as they are.
         */
        private var requestId: String = ""
        private var status: ResponseStatus = ResponseStatus.none
        private var toIdentifier: String = ""
        private var fromIdentifier: String = ""
        private var types: List<String> = listOf()
        private val credentials: MutableList<Credential> = mutableListOf()

        fun setRequestId(requestId: String): Builder {
            this.requestId = requestId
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

        fun setStatus(status: ResponseStatus): Builder {
            this.status = status
            return this
        }

        fun setTypes(types: List<String>): Builder {
            this.types = types
            return this
        }

        /**
         * Clears the credentials first, so a second call replaces the earlier list; the entries
         * are copied in.
         */
        fun setCredentials(credentials: List<Credential>): Builder {
            this.credentials.clear()
            this.credentials.addAll(credentials)
            return this
        }

        /**
         * Converts the status by name and each credential with toKMP while building the KMP
         * response.
         */
        fun build(): VerificationResponse {
            return VerificationResponse(
                com.taldavex.kmp.models.VerificationResponse(
                    requestId = this.requestId,
                    toIdentifier = this.toIdentifier,
                    fromIdentifier = this.fromIdentifier,
                    status = com.taldavex.kmp.models.ResponseStatus.valueOf(this.status.name),
                    types = this.types,
                    credentials = this.credentials.map { it.toKMP() },
                ),
            )
        }
    }
}
