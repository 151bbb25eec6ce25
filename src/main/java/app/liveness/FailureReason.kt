package app.liveness

/**
 * Why a challenge attempt failed.
 */
enum class FailureReason {
    Timeout,
    MultiFace,
    OutOfPreview,
    FaceChanged,
}
