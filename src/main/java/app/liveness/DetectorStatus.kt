package app.liveness

/**
 * The detector's status reports: a challenge in progress, passed, or failed, each with the
 * LivenessStatus the screen shows for it.
 */
enum class DetectorStatus(val status: LivenessStatus) {
    Info(LivenessStatus.Info),
    Passed(LivenessStatus.Success),
    Error(LivenessStatus.Failure),
}
