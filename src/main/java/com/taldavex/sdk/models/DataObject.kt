/*
 * Wraps a KMP data object that holds content bytes and a content type. fromKMP and Builder.build
 * both create a wrapper and then assign the dataObject property. Builder checks its inputs before
 * delegating construction to the KMP builder.
 */
package com.taldavex.sdk.models

@Suppress("unused")
open class DataObject {
    companion object {
        internal fun fromKMP(dataObject: com.taldavex.kmp.models.DataObject): DataObject {
            val _dataObject = DataObject()
            _dataObject.dataObject = dataObject
            return _dataObject
        }
    }

    /**
     * This property is public and mutable, so callers can swap the wrapped object. A bare
     * DataObject() starts with a default KMP instance.
     */
    var dataObject: com.taldavex.kmp.models.DataObject = com.taldavex.kmp.models.DataObject()

    internal open fun toKMP(): com.taldavex.kmp.models.DataObject {
        return dataObject
    }

    fun content(): ByteArray {
        return dataObject.content()
    }

    fun contentType(): String {
        return dataObject.contentType()
    }

    class Builder {
        private var _data: ByteArray = byteArrayOf()
        private var _contentType = ""

        fun setData(data: ByteArray): Builder {
            this._data = data
            return this
        }

        fun setContentType(contentType: String): Builder {
            this._contentType = contentType
            return this
        }

        fun build(): DataObject {
            // Both checks use isEmpty, so an empty byte array or an empty content type throws,
            // while a whitespace-only content type passes.
            if (_data.isEmpty()) { throw IllegalArgumentException("data is required") }
            if (_contentType.isEmpty()) { throw IllegalArgumentException("contentType is required") }

            val dataObject = DataObject()
            dataObject.dataObject = com.taldavex.kmp.models.DataObject.Builder()
                .setData(_data)
                .setContentType(_contentType)
                .build()

            return dataObject
        }
    }
}
