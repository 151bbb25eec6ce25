/*
 * Derives six restore route names from one prefix; as a data class, instances with equal prefixes
 * compare equal and yield identical routes.
 */
package com.taldavex.sdk.ui

data class RestoreRoute(private val prefix: String) {
    val restoreIntro = prefix + "_restore_intro"
    val restoreSelfieIntro = prefix + "_restore_selfie_intro"
    val restoreSelfie = prefix + "_restore_selfie"
    val restoreProgress = prefix + "_restore_progress"
    val restoreFailed = prefix + "_restore_failed"
    val restoreWelcome = prefix + "_restore_welcome"
}
