/*
 * Converts between the SDK and KMP message hierarchies with runtime type checks, dispatching to
 * each concrete model's own toKMP or fromKMP. The JvmName annotation fixes the generated class
 * name, so Java callers reach these extensions as static methods of MessageKt.
 */
@file:JvmName("MessageKt")

package com.taldavex.sdk.models

import java.io.InvalidObjectException

@Suppress("unused")
fun Message.toKMP(): com.taldavex.kmp.models.Message {
    // Checks run in order and the first match wins. The smart cast makes each call resolve to the
    // subclass member toKMP, not back to this extension, so there is no recursion.
    if (this is ChatMessage) { return this.toKMP() }
    if (this is Receipt) { return this.toKMP() }
    if (this is CredentialRequest) { return this.toKMP() }
    if (this is CredentialResponse) { return this.toKMP() }
    if (this is VerificationRequest) { return this.toKMP() }
    if (this is VerificationResponse) { return this.toKMP() }
    if (this is SecurityCodeRequest) { return this.toKMP() }
    if (this is SecurityCodeResponse) { return this.toKMP() }
    if (this is SigningRequest) { return this.toKMP() }
    if (this is SigningResponse) { return this.toKMP() }
    // Any Message implementation outside these ten types ends here with InvalidObjectException.
    throw InvalidObjectException("invalid model")
}

@Suppress("unused")
fun Message.Companion.fromKMP(message: com.taldavex.kmp.models.Message): Message {
    if (message is com.taldavex.kmp.models.ChatMessage) { return ChatMessage.fromKMP(message) }
    if (message is com.taldavex.kmp.models.Receipt) { return Receipt.fromKMP(message) }
    if (message is com.taldavex.kmp.models.CredentialRequest) { return CredentialRequest.fromKMP(message) }
    if (message is com.taldavex.kmp.models.CredentialResponse) { return CredentialResponse.fromKMP(message) }
    if (message is com.taldavex.kmp.models.VerificationRequest) { return VerificationRequest.fromKMP(message) }
    if (message is com.taldavex.kmp.models.VerificationResponse) { return VerificationResponse.fromKMP(message) }
    if (message is com.taldavex.kmp.models.SecurityCodeRequest) { return SecurityCodeRequest.fromKMP(message) }
    if (message is com.taldavex.kmp.models.SecurityCodeResponse) { return SecurityCodeResponse.fromKMP(message) }
    if (message is com.taldavex.kmp.models.SigningRequest) { return SigningRequest.fromKMP(message) }
    if (message is com.taldavex.kmp.models.SigningResponse) { return SigningResponse.fromKMP(message) }
    // A KMP message of any unlisted subtype fails the same way.
    throw InvalidObjectException("invalid model")
}
