package com.taldavex.sdk.models

/**
 * Wraps a kmp SigningResponse. The constructor is private, so instances come only from Builder or
 * fromKMP.
 */
class SigningResponse private constructor(
    private val signingResponse: com.taldavex.kmp.models.SigningResponse
) : Message {

    /**
     * @return underlying message
     */
    internal fun toKMP(): com.taldavex.kmp.models.SigningResponse = signingResponse

    /**
     * id of the request being responded to
     */
    fun requestId(): String = signingResponse.requestId()

    /**
     * status of the request and response
     */
    fun status(): ResponseStatus = ResponseStatus.valueOf(signingResponse.status().name)

    /**
     * @return array of Credential objects to serve as a response
     */
    fun credentials(): List<Credential> = signingResponse.credentials().map { Credential.fromKMP(it) }

    /**
     * fromIdentifier is the object identifier for the sender of this message
     *
     * @return identifier of this object's sender
     */
    override fun fromIdentifier(): String = signingResponse.fromIdentifier()

    /**
     * Unique identifier for this call.
     *
     * @return string a unique string representing an id for this message
     */
    override fun id(): String = signingResponse.id()

    /**
     * @return map<string, string> a map of metadata associated with this message
     */
    override fun properties(): Map<String, String> = signingResponse.properties()
    /**
     * toIdentifier is the object identifier for the recipient of this message
     *
     * @return identifier of this object's recipient
     */
    override fun toIdentifier(): String = signingResponse.toIdentifier()

    /**
     * toIdentifier, status and requestId are required on build. fromIdentifier and credentials may
     * stay empty.
     */
    class Builder {
        private var status: ResponseStatus = ResponseStatus.none
        private var toIdentifier: String = ""
        private var fromIdentifier: String = ""
        private var requestId: String = ""
        private val credentials: MutableList<Credential> = mutableListOf()

        fun setToIdentifier(toIdentifier: String): Builder = this.apply {
            this.toIdentifier = toIdentifier
        }

        fun setFromIdentifier(fromIdentifier: String): Builder = this.apply {
            this.fromIdentifier = fromIdentifier
        }

        fun setStatus(status: ResponseStatus): Builder = this.apply {
            this.status = status
        }

        fun setRequestId(requestId: String): Builder = this.apply {
            this.requestId = requestId
        }

        // Replaces any earlier credentials. The builder copies the entries, so the caller's list
        // is not kept.
        fun setCredentials(credentials: List<Credential>): Builder = this.apply {
            this.credentials.clear()
            this.credentials.addAll(credentials)
        }

        fun build(): SigningResponse {
            // isBlank rejects whitespace-only values, while the requestId check below uses
            // isEmpty, so a requestId of " " passes.
            if (toIdentifier.isBlank()) {
                throw IllegalArgumentException("toIdentifier is required")
            }

            // none is the default and counts as unset, so setStatus must be given some other
            // value.
            if (status == ResponseStatus.none) {
                throw IllegalArgumentException("status is required")
            }

            if (requestId.isEmpty()) {
                throw IllegalArgumentException("requestId is required")
            }

            // The arguments are positional and go in the order requestId, toIdentifier,
            // fromIdentifier, status, credentials. The status is converted by name.
            return fromKMP(
                com.taldavex.kmp.models.SigningResponse(
                    requestId,
                    toIdentifier,
                    fromIdentifier,
                    com.taldavex.kmp.models.ResponseStatus.valueOf(status.name),
                    credentials.map { it.toKMP() }
                )
            )
        }
    }

    companion object {
        internal fun fromKMP(credentialResponse: com.taldavex.kmp.models.SigningResponse): SigningResponse = SigningResponse(credentialResponse)
    }
}
