package fr.dorsaza.app

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import fr.dorsaza.core.EncryptedRemoteStore
import fr.dorsaza.core.GitHubRemoteStore
import fr.dorsaza.core.PassphraseCrypto
import fr.dorsaza.core.RemoteStore
import fr.dorsaza.core.SyncEngine
import fr.dorsaza.core.SyncResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base URL of the GitHub REST API, with no trailing slash.
 */
const val GITHUB_API = "https://api.github.com"

/**
 * Le fichier distant de la synchro : GitHub, chiffré par la phrase secrète quand le chiffrement
 * est activé. L'adresse de l'API vient de la propriété système « ban.github.api » ([GITHUB_API]
 * par défaut).
 *
 * Throws IllegalArgumentException when encryption is on but no passphrase is stored, so plaintext
 * is never pushed, or when the GitHub settings are invalid.
 */
fun buildRemote(settings: SecureSettings, config: SyncConfig): RemoteStore {
    val github = GitHubRemoteStore(System.getProperty("ban.github.api", GITHUB_API), config.repo, config.path, config.token)
    if (!settings.encryptionEnabled()) return github
    val passphrase = requireNotNull(settings.passphrase()) { "Chiffrement activé, mais aucune phrase secrète n'est enregistrée" }
    return EncryptedRemoteStore(github, PassphraseCrypto(passphrase))
}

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
