package com.taldavex.sdk.models

/**
 * Wraps a kmp Receipt. The constructor is private, so a Receipt is made only by Builder or
 * fromKMP.
 */
class Receipt private constructor(
    private val receipt: com.taldavex.kmp.models.Receipt
) : Message {
    /**
     * @return underlying message
     */
    internal fun toKMP(): com.taldavex.kmp.models.Receipt = receipt

    /**
     * @return list of IDs for messages marked as delivered
     */
    fun delivered(): List<String> = receipt.delivered()

    /**
     * @return list of IDs for messages marked as read
     */
    fun read(): List<String> = receipt.read()


    /**
     * fromIdentifier is the object identifier for the sender of this message
     *
     * @return identifier of this object's sender
     */
    override fun fromIdentifier(): String = receipt.fromIdentifier()

    /**
     * Unique identifier for this call.
     *
     * @return string a unique string representing an id for this message
     */
    override fun id(): String = receipt.id()

    /**
     * @return map<string, string> a map of metadata associated with this message
     */
    override fun properties(): Map<String, String> = receipt.properties()


    /**
     * toIdentifier is the object identifier for the recipient of this message
     *
     * @return identifier of this object's recipient
     */
    override fun toIdentifier(): String = receipt.toIdentifier()

    /**
     * Only toIdentifier is checked on build. fromIdentifier, read and delivered may stay at their
     * empty defaults.
     */
    class Builder {
        private var toIdentifier: String = ""
        private var fromIdentifier: String = ""
        private var read = listOf<String>()
        private var delivered = listOf<String>()

        fun setToIdentifier(toIdentifier: String): Builder = this.apply {
            this.toIdentifier = toIdentifier
        }

        fun setFromIdentifier(fromIdentifier: String): Builder = this.apply {
            this.fromIdentifier = fromIdentifier
        }

        // Keeps the given list reference rather than copying its entries.
        fun setRead(read: List<String>): Builder = this.apply {
            this.read = read
        }

        fun setDelivered(delivered: List<String>): Builder = this.apply {
            this.delivered = delivered
        }

        fun build(): Receipt {
            // isBlank rejects both "" and whitespace-only values such as " ".
            if (toIdentifier.isBlank()) {
                throw IllegalArgumentException("toIdentifier is required")
            }

            // The arguments are positional and go in the order read, delivered, toIdentifier,
            // fromIdentifier.
            return fromKMP(
                com.taldavex.kmp.models.Receipt(
                    read,
                    delivered,
                    toIdentifier,
                    fromIdentifier
                )
            )
        }
    }

    companion object {
        internal fun fromKMP(receipt: com.taldavex.kmp.models.Receipt): Receipt = Receipt(receipt)
    }
}
