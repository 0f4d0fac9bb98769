package fr.dorsaza.core

import kotlin.math.abs

/** Formatage et saisie des montants. Tout ici est en **FCFA (XAF)** — aucun sélecteur de devise. */
object Money {
    // Espace insécable entre les milliers et avant le symbole.
    private const val NBSP = "\u00A0"

    /** Symbole affiché dans toute l'appli (FCFA). */
    const val SYMBOL = "FCFA"

    /** Code devise (XAF — info/interne, aucun sélecteur). Le FCFA est la devise native. */
    const val CURRENCY = "XAF"

    /** Montant maximal accepté à la saisie. */
    const val MAX_AMOUNT = 999_999_999_999L

    /** Ne parse que "chiffres + suffixe-unité optionnel (F / FCFA / XAF / CFA)". Refuse les tirets,
     *  plus ou toute saisie composite avant l'unité. */
    private val UNIT_SUFFIX = Regex("(?i)(fcfa|xaf|cfa|f)$")
    /**
     * At most 12 digits, so toLong cannot overflow.
     */
    private val DIGITS = Regex("^\\d{1,12}$")

    /**
     * Parse la saisie utilisateur en unités entières. Accepte un éventuel suffixe d'unité
     * (F, FCFA, XAF, CFA — ex. « 2 000 F ») et ignore les espaces (y compris l'insécable).
     * Refuse les nombres négatifs et au-delà de [MAX_AMOUNT].
     */
    fun parseAmount(input: String): Long? {
        // Spaces go first, so "2 000 F" becomes "2000F" before the suffix is removed. Empty input
        // fails DIGITS and returns null.
        val stripped = input.filter { it != '\u00A0' && it != '\u202F' && !it.isWhitespace() }
        // Only one trailing unit is removed: "2000FCFA" gives "2000", while "12FF" leaves "12F"
        // and is rejected.
        val s = stripped.replace(UNIT_SUFFIX, "")
        if (!DIGITS.matches(s)) return null
        val v = s.toLong()
        return if (v <= MAX_AMOUNT) v else null
    }

    /**
     * Comme [parseAmount] mais accepte un signe moins unique en tête pour les ajustements de solde.
     * Renvoie null si pas un entier signé valide.
     */
    fun parseSignedAmount(input: String): Long? {
        val trimmed = input.trim()
        // The sign may be an ASCII hyphen or U+2212. A second sign reaches parseAmount and is
        // rejected.
        val neg = trimmed.startsWith("-") || trimmed.startsWith("\u2212")
        val magnitude = parseAmount(if (neg) trimmed.substring(1) else trimmed) ?: return null
        // The magnitude is at most MAX_AMOUNT, so negating it cannot overflow.
        return if (neg) -magnitude else magnitude
    }

    /** Formate un montant en entiers FCFA avec séparateurs de milliers et suffixe symbole (« 1 234 567 FCFA »). */
    fun format(amount: Long): String {
        val neg = amount < 0
        val body = group(abs(amount))
        return (if (neg) "-" else "") + body + NBSP + SYMBOL
    }

    /** Représentation brute de saisie du montant (FCFA sans décimale) — « 1234 », pas d'espaces de milliers. */
    fun toInput(amount: Long): String = amount.toString()

    /** Regroupe les chiffres de droite à gauche par paquets de trois (« 1234567 » → « 1 234 567 »). */
    private fun group(n: Long): String =
        n.toString().reversed().chunked(3).joinToString(NBSP).reversed()
}
