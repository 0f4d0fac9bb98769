package fr.dorsaza.app

import android.content.Context

/**
 * Choix d'affichage privés, en simple SharedPreferences (aucun secret : ce sont
 * des préférences d'interface, pas des données financières). On enregistre le
 * nom de l'enum.
 */
class AppPrefs(context: Context) {
    /**
     * applicationContext avoids keeping an Activity alive through this object; the "affichage"
     * file is private to the app.
     */
    private val prefs = context.applicationContext.getSharedPreferences("affichage", Context.MODE_PRIVATE)

    /** Valeur inconnue ou absente : valeur par défaut. */
    fun look(): Look =
        runCatching { Look.valueOf(prefs.getString(KEY_LOOK, null) ?: "") }.getOrDefault(Look.CITRON)

    /**
     * Same rule as look(): a missing key gives "", and valueOf("") throws, so the caught exception
     * falls back to SIMPLE.
     */
    fun mode(): Mode =
        runCatching { Mode.valueOf(prefs.getString(KEY_MODE, null) ?: "") }.getOrDefault(Mode.SIMPLE)

    /**
     * Stores the enum name, so renaming a constant resets the saved choice to the default.
     */
    fun saveLook(look: Look) { prefs.edit().putString(KEY_LOOK, look.name).apply() }

    fun saveMode(mode: Mode) { prefs.edit().putString(KEY_MODE, mode.name).apply() }

    /** Réglages de sécurité, opt-in : tout est désactivé tant que l'utilisateur ne l'a pas choisi. */
    fun lockEnabled(): Boolean = prefs.getBoolean(KEY_LOCK, false)
    fun protectScreen(): Boolean = prefs.getBoolean(KEY_PROTECT, false)
    fun reminderEnabled(): Boolean = prefs.getBoolean(KEY_REMINDER, false)

    fun saveLock(on: Boolean) { prefs.edit().putBoolean(KEY_LOCK, on).apply() }
    fun saveProtect(on: Boolean) { prefs.edit().putBoolean(KEY_PROTECT, on).apply() }
    fun saveReminder(on: Boolean) { prefs.edit().putBoolean(KEY_REMINDER, on).apply() }

    /**
     * These keys are what is on disk; changing one silently drops the saved value.
     */
    private companion object {
        const val KEY_LOOK = "apparence"
        const val KEY_MODE = "mode"
        const val KEY_LOCK = "verrouillage"
        const val KEY_PROTECT = "ecran_protege"
        const val KEY_REMINDER = "rappel_soir"
    }
}
