/*
 * These are the common accessors of SDK message models, and the empty companion hosts the fromKMP
 * extension.
 */
package com.taldavex.sdk.models

interface Message {
    companion object {}
    fun id(): String
    fun toIdentifier(): String
    fun fromIdentifier(): String
    fun properties(): Map<String, String>
}
