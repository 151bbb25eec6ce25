/*
 * Wraps an executor so tasks are ignored once closed is set. The flag is checked at submission and
 * again when the task runs, so already queued tasks are skipped too.
 */
package app.camera

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class GuardedExecutor internal constructor(@JvmField val executor: Executor) : Executor {
    // Once set, submitted tasks are dropped
    @JvmField val closed = AtomicBoolean(false)

    override fun execute(command: Runnable)
    {
        if (this.closed.get())
        {
            return
        }

        this.executor.execute { runIfOpen(command) }
    }

    private fun runIfOpen(runnable: Runnable) {
        if (this.closed.get())
        {
            return
        }

        runnable.run()
    }
}
