package fr.dorsaza.app

import android.app.Application

import androidx.work.Configuration

import fr.dorsaza.core.FinanceRepository

/**
 * Singletons de l'application, créés tôt et réutilisés par l'interface, le
 * worker et les receivers. Volontairement sans framework d'injection.
 */
class FinanceApp : Application(), Configuration.Provider {
    lateinit var repository: FinanceRepository
        private set
    lateinit var scheduler: SyncScheduler
        private set
    lateinit var settings: SecureSettings
        private set

    /** WorkManager s'initialise à la demande avec cette configuration (pas de fournisseur au démarrage). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // These lateinit fields throw if read before onCreate. The worker and receivers rely on
        // them being set here.
        settings = SecureSettings(this)
        repository = FinanceRepository(FileLocalStore(filesDir))
        scheduler = SyncScheduler(this)
        scheduler.ensurePeriodic()
        // Repose l'alarme du rappel au démarrage. On ne demande pas la permission
        // ici (hors d'un écran).
        ReminderScheduler(this).apply(enabled = AppPrefs(this).reminderEnabled(), requestPermission = false)
    }
}
