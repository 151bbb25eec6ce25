package com.taldavex.sdk.models

class SecurityCodeResponse private constructor(
    private val securityCodeResponse: com.taldavex.kmp.models.SecurityCodeResponse
) : Message {

    /**
     * @return underlying message
     */
    internal fun toKMP(): com.taldavex.kmp.models.SecurityCodeResponse = securityCodeResponse

    /**
     * id of the request being responded to
     */
    fun requestId(): String = securityCodeResponse.requestId()

    /**
     * status of the request and response
     */
    fun status(): ResponseStatus = ResponseStatus.valueOf(securityCodeResponse.status().name)

    /**
     * fromIdentifier is the object identifier for the sender of this message
     *
     * @return identifier of this object's sender
     */
    override fun fromIdentifier(): String = securityCodeResponse.fromIdentifier()

    /**
     * Unique identifier for this call.
     *
     * @return string a unique string representing an id for this message
     */
    override fun id(): String = securityCodeResponse.id()

    /**
     * @return map<string, string> a map of metadata associated with this message
     */
    override fun properties(): Map<String, String> = securityCodeResponse.properties()
    /**
     * toIdentifier is the object identifier for the recipient of this message
     *
     * @return identifier of this object's recipient
     */
    override fun toIdentifier(): String = securityCodeResponse.toIdentifier()

    /**
     * build validates nothing. Empty strings and status none are passed through as they are.
     */
    class Builder {
        private var requestId: String = ""
        private var status: ResponseStatus = ResponseStatus.none
        private var toIdentifier: String = ""
        private var fromIdentifier: String = ""

        fun setRequestId(requestId: String): Builder = this.apply {
            this.requestId = requestId
        }

        fun setToIdentifier(toIdentifier: String): Builder = this.apply {
            this.toIdentifier = toIdentifier
        }

        fun setFromIdentifier(fromIdentifier: String): Builder = this.apply {
            this.fromIdentifier = fromIdentifier
        }

        fun setStatus(status: ResponseStatus): Builder = this.apply {
            this.status = status
        }

        fun build(): SecurityCodeResponse {
            // The arguments are positional and go in the order requestId, toIdentifier,
            // fromIdentifier, status. The status is converted by name.
            return fromKMP(
                com.taldavex.kmp.models.SecurityCodeResponse(
                    requestId,
                    toIdentifier,
                    fromIdentifier,
                    com.taldavex.kmp.models.ResponseStatus.valueOf(status.name)
                )
            )
        }
    }

    companion object {
        internal fun fromKMP(securityCodeResponse: com.taldavex.kmp.models.SecurityCodeResponse): SecurityCodeResponse = SecurityCodeResponse(securityCodeResponse)
    }
}
