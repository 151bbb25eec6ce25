/*
 * Wraps a KMP VerificationRequest in a public SDK class that implements Message, mostly by passing
 * calls through to the wrapped model. Instances come from one of two places. fromKMP wraps an
 * existing model. Builder collects the fields, requires non-empty types and proofs, and converts
 * each proof with toKMP before it constructs the KMP model. Going the other way, proofs wraps each
 * value with DataObject.fromKMP every time it is read. toKMP returns the wrapped instance itself,
 * not a copy.
 */
package com.taldavex.sdk.models

class VerificationRequest private constructor(private val verificationRequest: com.taldavex.kmp.models.VerificationRequest): Message {

    companion object {
        internal fun fromKMP(verificationRequest: com.taldavex.kmp.models.VerificationRequest): VerificationRequest {
            return VerificationRequest(verificationRequest)
        }
    }

    internal fun toKMP(): com.taldavex.kmp.models.VerificationRequest {
        return this.verificationRequest
    }

    fun types(): List<String> {
        return this.verificationRequest.types()
    }

    /**
     * Builds a new map on every call and wraps each value with DataObject.fromKMP while keeping
     * its key, so edits to the returned map do not reach the wrapped request.
     */
    fun proofs(): Map<String, DataObject> {
        val proofs = mutableMapOf<String, DataObject>()
        this.verificationRequest.proofs().entries.forEach {
            proofs[it.key] = DataObject.fromKMP(it.value)
        }
        return proofs
    }

    override fun id(): String {
        return this.verificationRequest.id()
    }

    override fun toIdentifier(): String {
        return this.verificationRequest.toIdentifier()
    }

    override fun fromIdentifier(): String {
        return this.verificationRequest.fromIdentifier()
    }

    override fun properties(): Map<String, String> {
        return this.verificationRequest.properties()
    }

    fun addProperties(values: Map<String, String>) {
        return this.verificationRequest.addProperties(values)
    }

    class Builder {

        /**
         * id and both identifiers default to empty strings, and build never checks them, so an
         * unset value reaches the KMP model as "".
         */
        private var id: String = ""
        private var toIdentifier: String = ""
        private var fromIdentifier: String = ""
        private var types: List<String> = listOf()
        private val proofs: MutableMap<String, DataObject> = mutableMapOf()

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

        fun setTypes(types: List<String>): Builder {
            this.types = types
            return this
        }

        /**
         * Replaces any proofs set earlier instead of merging with them, and copies the entries, so
         * later edits to the caller's map do not change the builder.
         */
        fun setProofs(proofs: Map<String, DataObject>): Builder {
            this.proofs.clear()
            this.proofs.putAll(proofs)
            return this
        }

        fun build(): VerificationRequest {
            // Throws IllegalArgumentException if types or proofs is empty, before any KMP model is
            // created.
            require(this.types.isNotEmpty()) { "types is required" }
            require(this.proofs.isNotEmpty()) { "proofs is required" }

            return VerificationRequest(
                com.taldavex.kmp.models.VerificationRequest(
                    id = this.id,
                    toIdentifier = this.toIdentifier,
                    fromIdentifier = this.fromIdentifier,
                    types = this.types,
                    proofs = this.proofs.mapValues { it.value.toKMP() },
                ),
            )
        }
    }
}
