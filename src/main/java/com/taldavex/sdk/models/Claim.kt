/*
 * Wraps a multiplatform claim: its types, subject, value and a comparison operator. The model
 * stores the operator as a string, and comparisonOperator() turns it back into the
 * ComparisonOperator enum. The Builder requires types and a subject, and the internal fromKMP
 * wraps existing models.
 */
package com.taldavex.sdk.models

import com.taldavex.common.ComparisonOperator

class Claim private constructor(private var claim: com.taldavex.kmp.models.Claim) {

    internal fun toKMP() = claim

    fun subject() = claim.subject()

    fun value() = claim.value()

    fun types() = claim.types()

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a constant name. For
     * example, a claim built without setComparisonOperator holds "" and throws here.
     */
    fun comparisonOperator() = ComparisonOperator.valueOf(claim.comparisonOperator())

    class Builder() {
        fun setTypes(types: List<String>): Builder {
            // Keeps the caller's list itself, not a copy.
            this.types = types
            return this
        }

        fun setSubject(subject: String): Builder {
            this.subject = subject
            return this
        }

        fun setValue(value: String): Builder {
            this.value = value
            return this
        }

        fun setComparisonOperator(cOperator: ComparisonOperator): Builder {
            // Stores the enum name, so valueOf in comparisonOperator() can map it back.
            this.comparisonOperator = cOperator.name
            return this
        }

        fun build(): Claim {
            // Uses isNotEmpty, so a subject of " " passes, while an empty types list or empty
            // subject throws IllegalArgumentException.
            require(types.isNotEmpty()) { "types is required" }
            require(subject.isNotEmpty()) { "subject is required" }
            return Claim(
                com.taldavex.kmp.models.Claim(
                    types,
                    subject,
                    value,
                    comparisonOperator
                )
            )
        }

        private var types: List<String> = emptyList()
        private var subject: String = ""
        private var value: String = ""
        private var comparisonOperator: String = ""
    }

    companion object {
        internal fun fromKMP(claim: com.taldavex.kmp.models.Claim) = Claim(claim)
    }
}
