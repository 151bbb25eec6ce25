// Stand-in for the identity verification service that the core library reaches over the network (not
// served anywhere). A VerificationRequest or SecurityCodeRequest sent to an address no local account
// holds, and every selfie (Account.verifySelfieImage), is answered here. Each answer is computed from
// what was sent: nothing is accepted unless the proofs its type needs are there and non-empty.
package com.taldavex.kmp.models

import com.taldavex.kmp.TimeUtils
import com.taldavex.kmp.Utils

/**
 * THE PROOFS EACH REQUESTED TYPE NEEDS (the one place that says so).
 * A request is accepted only when it names at least one type, every type is listed here, and every proof
 * listed for each of its types is present with non-empty content. Proof names:
 *  - "selfieImage": the liveness selfie, image/jpeg
 *  - "frontImage", "backImage": the two sides of an ID document, image/jpeg
 *  - "documentMrz": the MRZ text, text/plain (UTF-8)
 *  - "dg1", "dg2", "sod": raw bytes of the passport chip's data groups 1 and 2 and its document security
 *    object, application/octet-stream
 *  - "email", "phone": the address or number a security code is sent to, text/plain
 */
internal val REQUIRED_PROOFS: Map<String, List<String>> = mapOf(
    "DocumentCredential" to listOf("frontImage", "backImage", "selfieImage"), // ID card without chip
    "IdentityCardCredential" to listOf("frontImage", "selfieImage", "documentMrz"), // chipped ID card: no back capture
    "PassportCredential" to listOf("selfieImage", "documentMrz", "dg1", "dg2", "sod"),
    "DevPassportCredential" to listOf("selfieImage", "documentMrz"), // dev mode, no chip read
    "EmailCredential" to listOf("email"),
    "PhoneCredential" to listOf("phone"),
)

internal object VerificationService {
    const val ADDRESS = "verification-service"

    private fun accepts(types: List<String>, proofs: Map<String, DataObject>) =
        types.isNotEmpty() && types.all { type ->
            REQUIRED_PROOFS[type]?.all { proofs[it]?.content()?.isNotEmpty() == true } ?: false
        }

    /** One claim per proof: text proofs by value, the others by their SHA3. */
    private fun claims(types: List<String>, proofs: Map<String, DataObject>) = proofs.map { (name, proof) ->
        val value = if (proof.contentType().startsWith("text/")) proof.content().decodeToString() else Utils.sha3(proof.content())
        Claim(types, name, value, "equal")
    }

    fun answer(request: VerificationRequest): VerificationResponse {
        val accepted = accepts(request.types(), request.proofs())
        val now = TimeUtils.now()
        val credentials = if (accepted) listOf(Credential(request.types(), claims(request.types(), request.proofs()), ADDRESS, now, now)) else emptyList()
        return VerificationResponse(
            request.id(), request.fromIdentifier(), ADDRESS,
            if (accepted) ResponseStatus.accepted else ResponseStatus.rejected, request.types(), credentials
        )
    }

    fun answer(request: SecurityCodeRequest): SecurityCodeResponse {
        val accepted = accepts(listOf(request.type()), request.proofs())
        return SecurityCodeResponse(request.id(), request.fromIdentifier(), ADDRESS, if (accepted) ResponseStatus.accepted else ResponseStatus.rejected)
    }

    /**
     * A liveness credential for a non-empty selfie, carrying the selfie's SHA3 ("selfieHash") and the
     * given properties as claims; none for an empty one.
     */
    fun verifySelfie(selfieImage: ByteArray, properties: Map<String, String>): List<Credential> {
        if (selfieImage.isEmpty()) return emptyList()
        val types = listOf(LIVENESS)
        val claims = listOf(Claim(types, "selfieHash", Utils.sha3(selfieImage), "equal")) + properties.map { Claim(types, it.key, it.value, "equal") }
        val now = TimeUtils.now()
        return listOf(Credential(types, claims, ADDRESS, now, now))
    }

    const val LIVENESS = "LivenessCredential"
}
