package fr.dorsaza.app

import android.content.Context
import fr.dorsaza.core.MomoBalance
import fr.dorsaza.core.MomoChoice
import java.time.LocalDateTime

/**
 * Mémoire locale de l'import Mobile Money (jamais synchronisée) : le dernier solde lu dans un SMS
 * et les choix retenus par contact, indexés par `MomoImport.ruleKey`.
 */
class MomoStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("momo", Context.MODE_PRIVATE)

    /** Dernier solde connu, ou null si aucun n'a été lu (ou s'il est illisible). */
    fun balance(): MomoBalance? {
        if (!prefs.contains(KEY_AMOUNT)) return null
        val at = prefs.getString(KEY_AT, null) ?: return null
        return runCatching { MomoBalance(prefs.getLong(KEY_AMOUNT, 0L), LocalDateTime.parse(at)) }.getOrNull()
    }

    fun saveBalance(balance: MomoBalance) {
        prefs.edit().putLong(KEY_AMOUNT, balance.amount).putString(KEY_AT, balance.at.toString()).apply()
    }

    /** Choix enregistrés ; une valeur inconnue est ignorée. */
    fun rules(): Map<String, MomoChoice> = prefs.all.mapNotNull { (key, value) ->
        if (!key.startsWith(RULE_PREFIX) || value !is String) return@mapNotNull null
        val choice = runCatching { MomoChoice.valueOf(value) }.getOrNull() ?: return@mapNotNull null
        key.removePrefix(RULE_PREFIX) to choice
    }.toMap()

    /** Ajoute [rules] aux choix enregistrés (un contact déjà connu prend le nouveau choix). */
    fun saveRules(rules: Map<String, MomoChoice>) {
        val editor = prefs.edit()
        rules.forEach { (key, choice) -> editor.putString(RULE_PREFIX + key, choice.name) }
        editor.apply()
    }

    private companion object {
        const val KEY_AMOUNT = "solde_montant"
        const val KEY_AT = "solde_date"
        const val RULE_PREFIX = "regle:"
    }
}
