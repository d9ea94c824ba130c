/*
 * Runs a callback once after a delay on the default dispatcher; cancel stops only the most
 * recently scheduled run and needs a prior schedule.
 */
package io.telbetro.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DelayedTask {
    private lateinit var job: Job

    fun schedule(millis: Long, callback: () -> Unit) {
        val scope = CoroutineScope(Dispatchers.Default)
        job = scope.launch {
            delay(millis)
            callback()
        }
    }

    fun cancel() {
        job.cancel()
    }
}
