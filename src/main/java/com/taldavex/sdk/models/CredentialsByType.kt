/*
 * A plain value holder that pairs credential type names with a credential list.
 */
package com.taldavex.sdk.models

@Suppress("unused")
data class CredentialsByType(val types: List<String>, val credentials: List<Credential>) {
}
