/*
 * Wraps a KMP key-value entry that carries a key, a value, a mime type and a sensitivity flag, and
 * every getter forwards to the wrapped object. fromKMP adopts an existing KMP instance, while
 * Builder constructs a new one.
 */
package com.taldavex.sdk.models

@Suppress("unused")
class KeyValue private constructor(private var keyValue: com.taldavex.kmp.models.KeyValue) {
    companion object {
        internal fun fromKMP(keyValue: com.taldavex.kmp.models.KeyValue): KeyValue {
            return KeyValue(keyValue)
        }
    }

    internal fun toKMP(): com.taldavex.kmp.models.KeyValue {
        return keyValue
    }

    fun key(): String {
        return keyValue.key()
    }

    fun value(): String {
        return keyValue.value()
    }

    fun mime(): String {
        return keyValue.mime()
    }

    fun isSensitive(): Boolean {
        return keyValue.isSensitive()
    }

    class Builder {
        private var key: String = ""
        private var value: String = ""
        private var mime: String = ""
        private var sensitive: Boolean = false

        fun setKey(key: String): Builder {
            this.key = key
            return this
        }

        fun setValue(value: String): Builder {
            this.value = value
            return this
        }

        fun setMime(mime: String): Builder {
            this.mime = mime
            return this
        }

        fun setSensitive(sensitive: Boolean): Builder {
            this.sensitive = sensitive
            return this
        }

        /**
         * Unlike the credential response and data object builders, this one does no validation. An
         * unset key, value or mime reaches the KMP constructor as an empty string, and sensitive
         * defaults to false.
         */
        fun build(): KeyValue {
            return KeyValue(com.taldavex.kmp.models.KeyValue(
                key,
                value,
                mime,
                sensitive
            ))
        }
    }
}
