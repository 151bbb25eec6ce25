package com.taldavex.sdk.ui

/**
 * All routes share the prefix, so popBackStackWithPrefix can remove the whole restore flow at
 * once.
 */
data class RestoreRoute(private val prefix: String) {
    val RestoreIntro = prefix + "_restore_intro"
    val RestoreSelfieIntro = prefix + "_restore_selfie_intro"
    val RestoreSelfie = prefix + "_restore_selfie"
    val RestoreProgress = prefix + "_restore_progress"
    val RestoreFailed = prefix + "_restore_failed"
    val RestoreWelcome = prefix + "_restore_welcome"
}
