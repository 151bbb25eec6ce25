package com.taldavex.sdk.models

/**
 * Wraps a kmp SecurityCodeRequest. The constructor is private, so instances come only from Builder
 * or fromKMP.
 */
class SecurityCodeRequest private constructor(
    private val securityCodeRequest: com.taldavex.kmp.models.SecurityCodeRequest
) : Message {

    /**
     * @return underlying message
     */
    internal fun toKMP(): com.taldavex.kmp.models.SecurityCodeRequest = securityCodeRequest

    /**
     * @return requested proof in credential format
     */
    fun proofs(): Map<String, DataObject> = securityCodeRequest.proofs().map { it.key to DataObject.fromKMP(it.value) }.toMap()

    /**
     * @return the type of request, EmailCredential by default
     */
    fun type(): String = securityCodeRequest.type()

    /**
     * fromIdentifier is the object identifier for the sender of this message
     *
     * @return identifier of this object's sender
     */
    override fun fromIdentifier(): String = securityCodeRequest.fromIdentifier()

    /**
     * Unique identifier for this call.
     *
     * @return string a unique string representing an id for this message
     */
    override fun id(): String = securityCodeRequest.id()

    /**
     * @return map<string, string> a map of metadata associated with this message
     */
    override fun properties(): Map<String, String> = securityCodeRequest.properties()
    /**
     * toIdentifier is the object identifier for the recipient of this message
     *
     * @return identifier of this object's recipient
     */
    override fun toIdentifier(): String = securityCodeRequest.toIdentifier()

    class Builder {
        // May stay null. build does not require it and passes null through.
        private var toIdentifier: String? = null
        // Defaults to "EmailCredential". The empty check fails only after setType(""), and a blank
        // " " passes.
        private var type: String = "EmailCredential"
        private val proofs: MutableMap<String, DataObject> = mutableMapOf()

        fun setToIdentifier(toIdentifier: String): Builder = this.apply {
            this.toIdentifier = toIdentifier
        }

        fun setType(type: String): Builder = this.apply {
            this.type = type
        }

        // Replaces any earlier proofs instead of merging with them. The builder keeps its own copy
        // of the entries.
        fun setProofs(proofs: Map<String, DataObject>): Builder = this.apply {
            this.proofs.clear()
            this.proofs.putAll(proofs)
        }

        fun build(): SecurityCodeRequest {
            if (type.isEmpty()) {
                throw IllegalArgumentException("type is required")
            }

            // At least one proof is required, so an empty map always throws here.
            if (this.proofs.isEmpty()) {
                throw IllegalArgumentException("proofs is required")
            }

            return fromKMP(
                com.taldavex.kmp.models.SecurityCodeRequest(
                    toIdentifier,
                    type,
                    proofs.map { it.key to it.value.toKMP() }.toMap()
                )
            )
        }
    }

    companion object {
        internal fun fromKMP(securityCodeRequest: com.taldavex.kmp.models.SecurityCodeRequest): SecurityCodeRequest = SecurityCodeRequest(securityCodeRequest)
    }
}
