package app.liveness

/**
 * The status the liveness screen shows: a challenge in progress, passed, or failed.
 */
enum class LivenessStatus {
    Info,
    Success,
    Failure,
}
