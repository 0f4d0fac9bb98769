/*
 * Queues SyncWorker runs through WorkManager, each needing a connected network. One-off syncs run
 * under one unique name, and a single 12-hour periodic sync runs under another.
 */
package fr.dorsaza.app

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

class SyncScheduler(private val context: Context) {
    private val workManager: WorkManager
        get() = WorkManager.getInstance(context)

    private val needsNetwork = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun requestSync(delaySeconds: Long = 3) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(needsNetwork)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS,
            )
            .build()

        // APPEND_OR_REPLACE chains this request after pending or running sync work of the same
        // name. It starts a fresh chain if that work failed or was cancelled, so a failed run does
        // not block later requests.
        workManager.enqueueUniqueWork(
            ONE_TIME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    fun ensurePeriodic() {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(12, TimeUnit.HOURS)
            .setConstraints(needsNetwork)
            .build()

        // KEEP leaves an existing periodic schedule as it is, so repeated calls do not restart its
        // 12-hour timer.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    private companion object {
        const val ONE_TIME = "synchro"
        const val PERIODIC = "synchro-periodique"
    }
}
