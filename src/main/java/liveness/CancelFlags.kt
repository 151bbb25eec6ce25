package liveness

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The cancellation of one detector. Once cancelled is set, results still in detection are dropped
 * and no new frame is taken.
 */
class CancelFlags {
    val cancelled = AtomicBoolean(false)
}
