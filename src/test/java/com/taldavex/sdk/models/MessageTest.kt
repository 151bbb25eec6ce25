/*
 * Tests message builders and how messages move between accounts. The builders must reject a
 * missing required field with a message naming it, and must generate any id left empty. Sends
 * report through a callback, and requests and replies reach the request, response and message
 * listeners. Responses routed by request id reach a per-request listener only for verification and
 * security code responses.
 */
package com.taldavex.sdk.models

import android.os.Looper
import com.taldavex.sdk.ui.verifyDocumentWithoutChip
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageTest {
    /**
     * One image proof builder, built wherever a request needs a proof.
     */
    private val proof = DataObject.Builder().setData(byteArrayOf(1)).setContentType("image/jpeg")

    @Test
    fun buildersCheckTheirFields() {
        // Runs the build and asserts the message of the IllegalArgumentException it throws.
        fun rejects(message: String, build: () -> Any) =
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { build() }.message)
        // A blank identifier counts as missing.
        rejects("toIdentifier is required") { ChatMessage.Builder().setToIdentifier(" ").build() }
        rejects("toIdentifier is required") { Receipt.Builder().build() }
        rejects("toIdentifier is required") { CredentialRequest.Builder().build() }
        rejects("status is required") { CredentialResponse.Builder().setToIdentifier("a").setRequestId("r").build() }
        rejects("requestId is required") { SigningResponse.Builder().setToIdentifier("a").setStatus(ResponseStatus.accepted).build() }
        rejects("types is required") { Claim.Builder().setSubject("s").build() }
        rejects("subject is required") { Claim.Builder().setTypes(listOf("t")).build() }
        rejects("data is required") { DataObject.Builder().setContentType("image/jpeg").build() }
        rejects("contentType is required") { DataObject.Builder().setData(byteArrayOf(1)).build() }
        rejects("proofs is required") { VerificationRequest.Builder().setTypes(listOf("DocumentCredential")).build() }
        rejects("proofs is required") { SecurityCodeRequest.Builder().build() }
        // An empty type is refused even when proofs are set.
        rejects("type is required") { SecurityCodeRequest.Builder().setType("").setProofs(mapOf("email" to proof.build())).build() }

        // ids left empty are generated
        val first = VerificationRequest.Builder().setTypes(listOf("DocumentCredential")).setProofs(mapOf("frontImage" to proof.build())).build()
        // A request built without an id still gets a non-empty one, and two separate builds get
        // different ids.
        assertTrue(first.id().isNotEmpty())
        assertTrue(SigningRequest.Builder().build().id() != SigningRequest.Builder().build().id())
        val attachment = Attachment.Builder().setData(byteArrayOf(7)).setContentType("image/png").setName("a.png").build()
        val message = ChatMessage.Builder().setToIdentifier("x").setMessage("hi").setAttachments(listOf(attachment)).build()
        // Attachments keep their name and content type through the chat message.
        assertEquals("a.png", message.attachments().single().name())
        assertEquals("image/png", message.attachments().single().contentType())
    }

    @Test
    fun j3RepliesReachTheRequestResponseAndMessageListeners() = runBlocking {
        val a = newAccount()
        val b = registeredAccount()
        // bInbox and aInbox are the addresses that the messages below are sent to, and b's and a's
        // listeners pick those messages up.
        val bInbox = inboxOf(b)
        val aInbox = inboxOf(a)
        shadowOf(Looper.getMainLooper()).idle()
        val requests = mutableListOf<Message>()
        val responses = mutableListOf<Message>()
        val messages = mutableListOf<Message>()
        b.setOnRequestListener { requests += it }
        b.setOnMessageListener { messages += it }
        a.setOnResponseListener { responses += it }

        var ack: Pair<String, Throwable?>? = null
        val hello = chat(bInbox, "hello")
        a.send(hello) { id, error -> ack = id to error }
        // The acknowledgement has arrived by the time send returns, with the message's id and no
        // error.
        assertEquals(hello.id() to null, ack)
        assertEquals("hello", (messages.single() as ChatMessage).message())
        a.send(chat("nobody", "lost")) { id, error -> ack = id to error }
        // An unknown recipient is reported as an error through the same callback.
        assertNotNull(ack!!.second)

        // The request carries a's address as its sender so that b can reply to it.
        val request = CredentialRequest.Builder().setToIdentifier(bInbox).setFromIdentifier(aInbox).setTypes(listOf("LivenessCredential")).build()
        a.send(request)
        val asked = requests.single() as CredentialRequest
        // The reply goes to the asker's address and names the request's id, which the test then
        // finds on a's response.
        val reply = CredentialResponse.Builder().setToIdentifier(asked.fromIdentifier()).setRequestId(asked.id())
            .setStatus(ResponseStatus.accepted).setCredentials(b.credentials()).build()
        b.send(reply)
        assertEquals(request.id(), (responses.single() as CredentialResponse).requestId())
        // The response carries all of b's credentials.
        assertEquals(b.credentials().size, (responses.single() as CredentialResponse).credentials().size)
    }

    @Test
    fun onlyVerificationAndSecurityCodeResponsesReachTheListenerForTheirRequest() = runBlocking {
        val a = newAccount()
        val aInbox = inboxOf(a)
        val routed = mutableListOf<Any>()
        val general = mutableListOf<Message>()
        a.setOnResponseListener { general += it }
        // A per-request listener is registered for each of three ids, one for each response type
        // sent below.
        listOf("v", "s", "c").forEach { id -> a.addResponseListenerForRequest(id, responseCallback = { routed += it }) }
        val b = newAccount()
        b.send(VerificationResponse.Builder().setRequestId("v").setToIdentifier(aInbox).setStatus(ResponseStatus.accepted).build())
        b.send(SecurityCodeResponse.Builder().setRequestId("s").setToIdentifier(aInbox).setStatus(ResponseStatus.rejected).build())
        b.send(CredentialResponse.Builder().setRequestId("c").setToIdentifier(aInbox).setStatus(ResponseStatus.accepted).build())
        // Only the verification and security code responses reach the per-request listeners; the
        // credential response does not, even though its id has one.
        assertEquals(listOf("v", "s"), routed.map { (it as? VerificationResponse)?.requestId() ?: (it as SecurityCodeResponse).requestId() })
        // The general response listener gets all three.
        assertEquals(3, general.size)

        // the verification service answers from the proofs sent: a missing side is refused
        var error: Exception? = null
        // With one image empty, the verification is refused with this message.
        verifyDocumentWithoutChip(a, byteArrayOf(1), byteArrayOf(), selfie) { error = it }
        assertEquals("can not verify document", error?.message)
        // The callback overwrites error, so null shows that this second call succeeded.
        verifyDocumentWithoutChip(a, byteArrayOf(1), byteArrayOf(2), selfie) { error = it }
        assertNull(error)
        // A security code request with an email proof and no type set still builds.
        val code = SecurityCodeRequest.Builder().setProofs(mapOf("email" to DataObject.Builder().setData("a@b.c".encodeToByteArray()).setContentType("text/plain").build())).build()
        a.addResponseListenerForRequest(code.id(), responseCallback = { routed += it })
        a.send(code)
        // Its response reaches the listener added for its id, with an accepted status.
        assertEquals(ResponseStatus.accepted, (routed.last() as SecurityCodeResponse).status())
    }
}
