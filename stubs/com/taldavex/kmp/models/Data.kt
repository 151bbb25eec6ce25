// Stand-in for the core library's data models (the core library is not served on Maven Central):
// data objects, attachments, claims, credentials, key-values, notifications and discovery data.
// A credential's data() is its JSON form, which is also how accounts keep it on disk.
package com.taldavex.kmp.models

import android.util.Base64
import kotlinx.datetime.Instant
import org.json.JSONArray
import org.json.JSONObject

enum class ResponseStatus {
    none, accepted, rejected, verified
}

open class DataObject(private val data: ByteArray = byteArrayOf(), private val contentType: String = "") {
    fun content(): ByteArray = data
    fun contentType(): String = contentType

    class Builder {
        private var data = byteArrayOf()
        private var contentType = ""
        fun setData(data: ByteArray) = apply { this.data = data }
        fun setContentType(contentType: String) = apply { this.contentType = contentType }
        fun build() = DataObject(data, contentType)
    }
}

class Attachment(data: ByteArray, contentType: String, private val name: String, private val link: String) :
    DataObject(data, contentType) {
    fun name() = name

    internal fun toJson() = JSONObject().put("data", Base64.encodeToString(content(), Base64.NO_WRAP))
        .put("contentType", contentType()).put("name", name).put("link", link)

    internal companion object {
        fun fromJson(json: JSONObject) = Attachment(
            Base64.decode(json.getString("data"), Base64.NO_WRAP), json.getString("contentType"),
            json.getString("name"), json.optString("link")
        )
    }
}

class Claim(
    private val types: List<String>, private val subject: String, private val value: String,
    private val comparisonOperator: String
) {
    fun types() = types
    fun subject() = subject
    fun value() = value
    fun comparisonOperator() = comparisonOperator
}

open class Signable(private val data: ByteArray, private val issuer: String) {
    fun data(): ByteArray = data
    fun issuer(): String = issuer
}

class Credential(
    private val types: List<String>, private val claims: List<Claim>, issuer: String,
    private val created: Instant, private val validFrom: Instant, private val attachment: Attachment? = null
) : Signable(encode(types, claims, issuer, created, validFrom, attachment), issuer) {
    fun types() = types
    fun claims() = claims
    fun attachment() = attachment
    fun created() = created
    fun validFrom() = validFrom

    internal companion object {
        private fun encode(
            types: List<String>, claims: List<Claim>, issuer: String, created: Instant, validFrom: Instant, attachment: Attachment?
        ): ByteArray {
            val json = JSONObject().put("types", JSONArray(types)).put("issuer", issuer)
                .put("created", created.toEpochMilliseconds()).put("validFrom", validFrom.toEpochMilliseconds())
                .put("claims", JSONArray(claims.map {
                    JSONObject().put("subject", it.subject()).put("value", it.value())
                        .put("types", JSONArray(it.types())).put("comparisonOperator", it.comparisonOperator())
                }))
            attachment?.let { json.put("attachment", it.toJson()) }
            return json.toString().encodeToByteArray()
        }

        /** Reads a credential back from its data(). */
        fun fromData(data: ByteArray): Credential {
            val json = JSONObject(data.decodeToString())
            val claims = json.getJSONArray("claims").objects().map {
                Claim(it.getJSONArray("types").strings(), it.getString("subject"), it.getString("value"), it.getString("comparisonOperator"))
            }
            return Credential(
                json.getJSONArray("types").strings(), claims, json.getString("issuer"),
                Instant.fromEpochMilliseconds(json.getLong("created")), Instant.fromEpochMilliseconds(json.getLong("validFrom")),
                json.optJSONObject("attachment")?.let { Attachment.fromJson(it) }
            )
        }
    }
}

class CredentialsByType(val types: List<String>, val credentials: List<Credential>)

class KeyValue(private val key: String, private val value: String, private val mime: String, private val sensitive: Boolean) {
    fun key() = key
    fun value() = value
    fun mime() = mime
    fun isSensitive() = sensitive
}

class Notification(
    private val id: String, private val type: String, private val message: String, private val fromIdentifier: String
) {
    fun id() = id
    fun type() = type
    fun message() = message
    fun fromIdentifier() = fromIdentifier
}

data class DiscoveryData(val requestId: String, val address: String, val sandbox: Boolean)

internal fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
