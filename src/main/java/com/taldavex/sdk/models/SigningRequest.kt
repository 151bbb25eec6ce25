package com.taldavex.sdk.models

/**
 * Wraps a kmp SigningRequest. The constructor is private, so instances come only from Builder or
 * fromKMP.
 */
class SigningRequest private constructor(
    private val signingRequest: com.taldavex.kmp.models.SigningRequest
) : Message {

    /**
     * @return underlying message
     */
    internal fun toKMP(): com.taldavex.kmp.models.SigningRequest = signingRequest

    /**
     * @return details of the request as claims
     */
    fun details(): List<Claim> = signingRequest.details().map { Claim.fromKMP(it) }

    /**
     * fromIdentifier is the object identifier for the sender of this message
     *
     * @return identifier of this object's sender
     */
    override fun fromIdentifier(): String = signingRequest.fromIdentifier()

    /**
     * Unique identifier for this call.
     *
     * @return string a unique string representing an id for this message
     */
    override fun id(): String = signingRequest.id()

    /**
     * @return map<string, string> a map of metadata associated with this message
     */
    override fun properties(): Map<String, String> = signingRequest.properties()
    /**
     * toIdentifier is the object identifier for the recipient of this message
     *
     * @return identifier of this object's recipient
     */
    override fun toIdentifier(): String = signingRequest.toIdentifier()

    /**
     * build checks nothing. id, toIdentifier and fromIdentifier may all stay empty, unlike in
     * SigningResponse.Builder.
     */
    class Builder {
        private var id: String = ""
        private var toIdentifier: String = ""
        private var fromIdentifier: String = ""
        private val details: MutableList<Claim> = mutableListOf()

        fun setId(id: String): Builder = this.apply {
            this.id = id
        }

        fun setToIdentifier(toIdentifier: String): Builder = this.apply {
            this.toIdentifier = toIdentifier
        }

        fun setFromIdentifier(fromIdentifier: String): Builder = this.apply {
            this.fromIdentifier = fromIdentifier
        }

        // Replaces any earlier details. The builder copies the entries, so later changes to the
        // caller's list are not seen.
        fun setDetails(details: List<Claim>): Builder = this.apply {
            this.details.clear()
            this.details.addAll(details)
        }

        fun build(): SigningRequest {
            return fromKMP(
                com.taldavex.kmp.models.SigningRequest(
                    id,
                    toIdentifier,
                    fromIdentifier,
                    details.map { it.toKMP() }
                )
            )
        }
    }

    companion object {
        internal fun fromKMP(securityCodeRequest: com.taldavex.kmp.models.SigningRequest): SigningRequest = SigningRequest(securityCodeRequest)
    }
}
