/*
 * Wraps GuardedExecutor around an executor that only collects tasks, so the test runs them by hand
 * and shows that setting closed stops new tasks from queueing and queued ones from running.
 */
package app.camera

import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Test

class GuardedExecutorTest {
    @Test
    fun closingDropsNewTasksAndTheOnesStillQueued() {
        val queue = mutableListOf<Runnable>()
        val executor = GuardedExecutor(Executor { queue += it })
        var ran = 0
        executor.execute { ran++ }
        queue.removeAt(0).run()
        assertEquals(1, ran)

        executor.execute { ran++ }
        executor.closed.set(true)
        executor.execute { ran++ }
        assertEquals(1, queue.size)
        queue.single().run()
        assertEquals(1, ran)
    }
}
