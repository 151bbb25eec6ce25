package app.liveness

/**
 * The liveness challenges. None is before the first challenge and Done after the last; the other
 * names are also the keys of ChallengeDetector.challengeResults.
 */
enum class ChallengeType {
    None,
    Done,
    Smile,
    Blink,
    TurnLeft,
    TurnRight,
    LookUp,
    LookDown,
}
