package fr.dorsaza.app

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import fr.dorsaza.core.SyncEngine
import fr.dorsaza.core.SyncResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val application = applicationContext as FinanceApp
        // With no usable configuration, the work ends as a success so it is not retried.
        val config = application.settings.load() ?: return@withContext Result.success()
        val remote = try {
            buildRemote(application.settings, config)
        } catch (error: IllegalArgumentException) {
            // Invalid settings are recorded and fail without retry.
            application.repository.recordError(error.message ?: "Réglages de synchro invalides")
            return@withContext Result.failure()
        }

        val engine = SyncEngine(application.repository, remote)
        when (val result = engine.sync()) {
            is SyncResult.Success -> Result.success()
            is SyncResult.Failure -> {
                // runAttemptCount starts at 0, so there are at most 8 retries, or 9 runs in all.
                if (result.retryable && runAttemptCount < MAX_ATTEMPTS) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 8
    }
}
