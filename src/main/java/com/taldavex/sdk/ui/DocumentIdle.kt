/*
 * A suspending inline function that returns at once without doing any work.
 */
package com.taldavex.sdk.ui

internal suspend inline fun documentIdle() {
    //nothing
}
