/*
 * Wraps a multiplatform chat message behind the Message interface, and every accessor reads
 * through to it. The Builder gathers fields, converts its Attachment wrappers to their models with
 * toKMP, and builds the model in one step. fromKMP wraps messages that arrive from the
 * multiplatform layer. Attachments are wrapped again on each read, so callers get new wrapper
 * objects each time but the same underlying models.
 */
package com.taldavex.sdk.models

class ChatMessage private constructor(private var chatMessage: com.taldavex.kmp.models.ChatMessage): Message {

    internal fun toKMP(): com.taldavex.kmp.models.Message = chatMessage

    fun message() = chatMessage.message()

    fun reference() = chatMessage.reference()

    /**
     * Maps each call, so repeated reads return new lists.
     */
    fun attachments() = chatMessage.attachments().map { Attachment.fromKMP(it) }

    override fun id() = chatMessage.id()

    override fun toIdentifier() = chatMessage.toIdentifier()

    override fun fromIdentifier() = chatMessage.fromIdentifier()

    override fun properties() = chatMessage.properties()

    class Builder {
         fun setMessageId(messageId: String): Builder {
            this.messageId = messageId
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

         fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

         fun setReference(reference: String?): Builder {
            this.reference = reference
            return this
        }

         fun setAttachments(attachments: List<Attachment>): Builder {
            // Replaces rather than appends, and copies the elements, so later changes to the
            // caller's list do not reach the builder.
            this.attachments.clear()
            this.attachments.addAll(attachments)
            return this
        }

        fun build(): ChatMessage {
            // A blank or whitespace-only recipient throws IllegalArgumentException. The message
            // id, sender and text are not checked and default to empty strings.
            require(toIdentifier.isNotBlank()) { "toIdentifier is required" }
            val kmp = com.taldavex.kmp.models.ChatMessage(messageId, toIdentifier, fromIdentifier, message, reference, attachments.map { it.toKMP() })
            return ChatMessage(kmp)
        }

        private var messageId: String = ""
        private var toIdentifier: String = ""
        private var fromIdentifier: String = ""
        private var message: String = ""
        // Null unless setReference is called, and it is passed to the model as is.
        private var reference: String? = null
        private val attachments: MutableList<Attachment> = mutableListOf()
    }

    companion object {
        internal fun fromKMP(chatMessage: com.taldavex.kmp.models.ChatMessage) = ChatMessage(chatMessage)
    }
}
