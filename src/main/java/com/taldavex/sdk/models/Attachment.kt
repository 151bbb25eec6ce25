/*
 * Wraps a multiplatform attachment model for the SDK's public API. The constructor is private, so
 * instances come only from the Builder or from the internal fromKMP. Accessors read through to the
 * wrapped model, and toKMP hands back that same object.
 */
package com.taldavex.sdk.models

class Attachment private constructor(private var attachment: com.taldavex.kmp.models.Attachment): DataObject() {

    /**
     * Gives the DataObject base the same wrapped model.
     */
    init {
        dataObject = attachment
    }

    override fun toKMP() = attachment

    fun name() = attachment.name()

    class Builder {
        fun setData(data: ByteArray): Builder {
            this.data = data
            return this
        }

        fun setContentType(contentType: String): Builder {
            this.contentType = contentType
            return this
        }

        fun setName(name: String): Builder {
            this.name = name
            return this
        }

        // Nothing is checked, so any field left unset reaches the model as an empty array or an
        // empty string.
        fun build(): Attachment {
            return Attachment(com.taldavex.kmp.models.Attachment(data, contentType, name, ""))
        }

        private var data: ByteArray = byteArrayOf()
        private var contentType: String = ""
        private var name: String = ""
    }

    companion object {
        internal fun fromKMP(attachment: com.taldavex.kmp.models.Attachment) = Attachment(attachment)
    }
}
