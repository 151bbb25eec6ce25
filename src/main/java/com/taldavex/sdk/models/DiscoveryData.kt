/*
 * An independent copy of a KMP discovery record. fromKMP and toKMP copy requestId, address and
 * sandbox field by field instead of wrapping the other object.
 */
package com.taldavex.sdk.models

@Suppress("unused")
data class DiscoveryData(val requestId: String, val address: String, val sandbox: Boolean) {
    companion object {
        fun fromKMP(data: com.taldavex.kmp.models.DiscoveryData): DiscoveryData {
            return DiscoveryData(data.requestId, data.address, data.sandbox)
        }
    }

    fun toKMP(): com.taldavex.kmp.models.DiscoveryData {
        return com.taldavex.kmp.models.DiscoveryData(
            requestId,
            address,
            sandbox
        )
    }
}
