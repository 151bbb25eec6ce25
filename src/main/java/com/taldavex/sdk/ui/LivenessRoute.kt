package com.taldavex.sdk.ui

/**
 * The liveness flow's destinations: the flow's route plus a fixed suffix each.
 */
internal data class LivenessRoute(private val prefix: String) {
    val intro = prefix + "_liveness_intro"
    val check = prefix + "_liveness_check"
    val checking = prefix + "_liveness_checking"
    val failed = prefix + "_liveness_failed"
}
