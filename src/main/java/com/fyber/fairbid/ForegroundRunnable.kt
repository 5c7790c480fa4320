/*
 * Runs a task on an executor only while a pause signal is not paused. If the signal is paused when
 * run is called, a listener is registered that submits the task on the next resume. The nested
 * factory only carries a context reference and an executor for callers to build these runnables.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.ContextReference
import java.util.concurrent.ExecutorService

class ForegroundRunnable(
    private val task: Runnable,
    private val pauseSignal: PauseSignal,
    private val executor: ExecutorService
) : Runnable {

    override fun run() {
        if (!pauseSignal.paused.get()) {
            executor.execute(task)
        } else {
            // Defer the task until the signal is resumed
            pauseSignal.listeners.add(object : PauseSignal.PauseSignalListener {
                override fun onResume(pauseSignal: PauseSignal) {
                    // The listener removes itself before submitting, so the task runs once even if
                    // the signal later pauses and resumes again.
                    pauseSignal.listeners.remove(this)
                    executor.execute(task)
                }

                override fun onPause(pauseSignal: PauseSignal) {}
            })
        }
    }

    class ForegroundRunnableFactory(
        val contextReference: ContextReference,
        val executor: ExecutorService,
    )

}
