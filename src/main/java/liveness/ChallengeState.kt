package liveness

import app.liveness.ChallengeType

/**
 * Progress of the current challenge. A movement challenge passes through three points (p1, p2,
 * p3) and keeps the angles seen between p1 and p2 and between p2 and p3. clear() starts the
 * movement over; the challenge type stays.
 */
class ChallengeState {
    var type: ChallengeType = ChallengeType.None

    var p1Detected = false
    var p2Detected = false
    var p3Detected = false

    val p1p2Values = ArrayList<Float>()
    val p2p3Values = ArrayList<Float>()

    fun clear() {
        p1Detected = false
        p2Detected = false
        p3Detected = false
        p1p2Values.clear()
        p2p3Values.clear()
    }
}
