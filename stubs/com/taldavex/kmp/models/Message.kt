// Stand-in for the core library's message models (the core library is not served on Maven Central).
// Messages travel in-process (see Network.kt); an id left empty is generated, and an empty sender is
// filled in by Account.send with the sending account's address.
package com.taldavex.kmp.models

import java.util.UUID

abstract class Message(id: String, private val toIdentifier: String, fromIdentifier: String) {
    private val id = id.ifEmpty { UUID.randomUUID().toString() }
    internal var sender = fromIdentifier
    protected val properties = mutableMapOf<String, String>()

    fun id(): String = id
    fun toIdentifier(): String = toIdentifier
    fun fromIdentifier(): String = sender
    fun properties(): Map<String, String> = properties.toMap()
}

class ChatMessage(
    messageId: String, toIdentifier: String, fromIdentifier: String,
    private val message: String, private val reference: String?, private val attachments: List<Attachment>
) : Message(messageId, toIdentifier, fromIdentifier) {
    fun message() = message
    fun reference() = reference
    fun attachments() = attachments
}

class Receipt(
    private val read: List<String>, private val delivered: List<String>, toIdentifier: String, fromIdentifier: String
) : Message("", toIdentifier, fromIdentifier) {
    fun read() = read
    fun delivered() = delivered
}

class CredentialRequest(
    id: String, toIdentifier: String, fromIdentifier: String,
    private val types: List<String>, private val details: List<Claim>
) : Message(id, toIdentifier, fromIdentifier) {
    fun types() = types
    fun details() = details
}

class CredentialResponse(
    toIdentifier: String, fromIdentifier: String, private val requestId: String, private val types: List<String>,
    private val status: ResponseStatus, private val credentials: List<Credential>
) : Message("", toIdentifier, fromIdentifier) {
    fun requestId() = requestId
    fun types() = types
    fun status() = status
    fun credentials() = credentials
}

class VerificationRequest(
    id: String, toIdentifier: String, fromIdentifier: String,
    private val types: List<String>, private val proofs: Map<String, DataObject>
) : Message(id, toIdentifier, fromIdentifier) {
    fun types() = types
    fun proofs() = proofs
    fun addProperties(values: Map<String, String>) { properties.putAll(values) }
}

class VerificationResponse(
    private val requestId: String, toIdentifier: String, fromIdentifier: String, private val status: ResponseStatus,
    private val types: List<String>, private val credentials: List<Credential>
) : Message("", toIdentifier, fromIdentifier) {
    fun requestId() = requestId
    fun status() = status
    fun types() = types
    fun credentials() = credentials
    fun addProperties(values: Map<String, String>) { properties.putAll(values) }
}

class SecurityCodeRequest(
    toIdentifier: String?, private val type: String, private val proofs: Map<String, DataObject>
) : Message("", toIdentifier ?: "", "") {
    fun type() = type
    fun proofs() = proofs
}

class SecurityCodeResponse(
    private val requestId: String, toIdentifier: String, fromIdentifier: String, private val status: ResponseStatus
) : Message("", toIdentifier, fromIdentifier) {
    fun requestId() = requestId
    fun status() = status
}

class SigningRequest(
    id: String, toIdentifier: String, fromIdentifier: String, private val details: List<Claim>
) : Message(id, toIdentifier, fromIdentifier) {
    fun details() = details
}

class SigningResponse(
    private val requestId: String, toIdentifier: String, fromIdentifier: String,
    private val status: ResponseStatus, private val credentials: List<Credential>
) : Message("", toIdentifier, fromIdentifier) {
    fun requestId() = requestId
    fun status() = status
    fun credentials() = credentials
}
