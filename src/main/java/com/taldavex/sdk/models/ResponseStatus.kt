/*
 * Lists the statuses a response message can carry.
 */
package com.taldavex.sdk.models

enum class ResponseStatus {
    /**
     * Names must match the KMP enum, because conversion uses valueOf.
     */
    none, accepted, rejected, verified
}
