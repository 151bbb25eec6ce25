/*
 * A read-only wrapper around a KMP notification that can only be created through fromKMP, because
 * the constructor is private. Each getter forwards to the wrapped object. Unlike the message
 * models, it has no builder and does not implement Message.
 */
package com.taldavex.sdk.models

@Suppress("unused")
class Notification private constructor(private var notification: com.taldavex.kmp.models.Notification) {
    companion object {
        internal fun fromKMP(notification: com.taldavex.kmp.models.Notification): Notification {
            return Notification(notification)
        }
    }

    internal fun toKMP(): com.taldavex.kmp.models.Notification {
        return notification
    }

    fun id(): String {
        return notification.id()
    }

    fun type(): String {
        return notification.type()
    }

    fun message(): String {
        return notification.message()
    }

    fun fromIdentifier(): String {
        return notification.fromIdentifier()
    }
}
