/*
 * Turns a mobile-money SMS body into a typed MomoMessage, or null when it is not recognised. Both
 * entry points first flatten the text: NFD decomposition plus removal of nonspacing marks strips
 * accents, typographic apostrophe and minus become ASCII, and whitespace runs, non-breaking ones
 * included, collapse to one space. parseFlat then tests five anchored opening patterns, and each
 * one requires its own transaction-id pattern. Fee, balance, note and reference are found by
 * searching the whole flattened text, so they may appear anywhere in the message.
 */
package fr.dorsaza.core

import java.text.Normalizer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Analyse un SMS MTN MoMo reconnu ; produit null pour tout le reste (passe-partout, airtime,
 *  états de découvert, accusés "requested link", message incomplet). Un message reconnu mais
 *  sans identifiant de transaction donne null. */
object MomoSmsParser {

    /** Vrai pour les SMS reconnus-mais-non-transactionnels. */
    fun isIgnorable(body: String): Boolean {
        // Flattening first lets an accented body such as "État de votre découvert" match the
        // unaccented pattern.
        val m = flatten(body)
        return IGNORABLE.any { it.containsMatchIn(m) }
    }

    fun parse(body: String): MomoMessage? {
        val m = flatten(body)
        if (m.isEmpty()) return null
        // The regexes only check the shape of the text, so an amount too large for Long or an
        // impossible date still throws here and becomes null.
        return try { parseFlat(m) } catch (e: Exception) { null }
    }

    private fun parseFlat(m: String): MomoMessage? {
        // Each pattern is anchored at the start and their openings differ ("une avance" versus
        // digits after "recu"), so at most one can match. A matched message with no id returns
        // null rather than trying the others.
        ADVANCE.find(m)?.let {
            val id = first(m, TX_ADVANCE) ?: return null
            // The pending flag is true when "en attente" appears anywhere in the text.
            return MomoAdvance(amount(it, 1), at(it, 2), id, PENDING.containsMatchIn(m))
        }
        REPAID.find(m)?.let {
            val id = first(m, TX_REPAID) ?: return null
            return MomoAdvanceRepaid(amount(it, 1), at(it, 2), id)
        }
        RECEIVED.find(m)?.let {
            val id = first(m, TX_GENERIC) ?: return null
            // A missing fee becomes 0, a missing balance stays null and a missing note becomes an
            // empty string.
            return MomoReceived(amount(it, 1), party(it.groupValues[2]), at(it, 3),
                first(m, FEE_RECEIVED)?.toLong() ?: 0, first(m, BALANCE)?.toLong(), id,
                first(m, NOTE).orEmpty().trim())
        }
        SENT.find(m)?.let {
            val id = first(m, TX_GENERIC) ?: return null
            return MomoTransferSent(amount(it, 1), party(it.groupValues[2]), at(it, 3),
                first(m, FEE_SENT)?.toLong() ?: 0, first(m, BALANCE)?.toLong(), id,
                first(m, REFERENCE).orEmpty().trim())
        }
        PAYMENT.find(m)?.let {
            val id = first(m, TX_PAYMENT) ?: return null
            return MomoPayment(amount(it, 1), party(it.groupValues[2]), at(it, 3),
                first(m, FEE_PAYMENT)?.toLong() ?: 0, first(m, BALANCE)?.toLong(), id,
                first(m, EXTERNAL_ID))
        }
        return null
    }

    // --- Normalisation ---------------------------------------------------------------------

    internal fun flatten(body: String): String =
        Normalizer.normalize(body, Normalizer.Form.NFD)
            .replace(MARKS, "")
            .replace('\u2019', '\'').replace('\u2212', '-')
            .replace(SPACES, " ")
            .trim()

    /**
     * Returns capture group 1 of the first match, or null when the pattern does not occur.
     */
    private fun first(m: String, re: Regex): String? = re.find(m)?.groupValues?.get(1)
    private fun amount(mr: MatchResult, i: Int): Long = mr.groupValues[i].toLong()
    private fun at(mr: MatchResult, i: Int): LocalDateTime =
        LocalDateTime.parse(mr.groupValues[i], FORMAT)

    /** "Nom (phrase · téléphone)" → MomoParty. */
    private fun party(raw: String): MomoParty {
        // For "Jean Dupont (237677000000)", the name is "Jean Dupont", the phone is "237677000000"
        // and the third argument is null. For "(Boutique X)", the empty name falls back to
        // "Boutique X", the phone is null and the detail is kept as the third argument.
        val s = raw.trim()
        val paren = s.indexOf('(')
        val name = (if (paren >= 0) s.substring(0, paren) else s).trim()
        val detail = if (paren >= 0) s.substring(paren + 1).removeSuffix(")").trim() else ""
        val phone = if (detail.isNotEmpty()) PHONE.find(detail)?.value else null
        return MomoParty(if (name.isNotEmpty()) name else detail,
            phone, if (phone == null && detail.isNotEmpty()) detail else null)
    }

    /**
     * The captured timestamp must fit FORMAT exactly, with seconds, or parse throws.
     */
    private const val DATE = "(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})"
    private const val CUR = "(?:xaf|fcfa)"
    private val O = RegexOption.IGNORE_CASE
    private val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val SPACES = Regex("[\\s\\u00A0\\u202F]+")
    private val MARKS = Regex("\\p{Mn}+")
    private val PHONE = Regex("\\b\\d{9,12}\\b")

    /**
     * The patterns are written without accents because they run on flattened text, and IGNORE_CASE
     * absorbs capitalisation.
     */
    private val ADVANCE = Regex("^vous avez recu une avance de (\\d+)\\s*$CUR le $DATE", O)
    private val REPAID = Regex("^le montant de (\\d+)\\s*$CUR a ete rembourse depuis votre compte .*? le $DATE", O)
    private val RECEIVED = Regex("^vous avez recu (\\d+)\\s*$CUR de (.+?) sur votre compte (?:mobile money|d'argent mobile)(?: a)? $DATE", O)
    private val SENT = Regex("^transfert de (\\d+)\\s*$CUR effectue avec succes a (.+?) le $DATE", O)
    private val PAYMENT = Regex("^une transaction de (\\d+)\\s*$CUR effectuee par (.+?) sur votre compte d'argent mobile s'est terminee avec succes a $DATE", O)

    /**
     * The "est de" wording and the colon are both optional, so "nouveau solde est de : -500"
     * yields "-500".
     */
    private val BALANCE = Regex("nouveau solde\\s*(?:est\\s*(?:de)?)?\\s*:?\\s*(-?\\d+)", O)
    private val TX_GENERIC = Regex("transaction id\\s*:?\\s*(\\d+)", O)
    private val TX_PAYMENT = Regex("identifiant de transaction financiere\\s*:?\\s*(\\d+)", O)
    private val TX_REPAID = Regex("identifiant de la transaction financiere\\s*:?\\s*(\\d+)", O)
    private val TX_ADVANCE = Regex("id transact\\.?\\s*:?\\s*(\\d+)", O)
    /**
     * FEE_RECEIVED allows the currency before the number, while FEE_SENT requires it after, as in
     * "frais 100 xaf".
     */
    private val FEE_RECEIVED = Regex("frais\\s*:?\\s*(?:fcfa|xaf)?\\s*(\\d+)", O)
    private val FEE_SENT = Regex("frais\\s*(\\d+)\\s*(?:xaf|fcfa)", O)
    private val FEE_PAYMENT = Regex("frais s'elevaient a (\\d+)", O)
    /**
     * The lazy capture stops at the period before "nouveau solde". Without that marker, the result
     * is null and the caller substitutes an empty string.
     */
    private val REFERENCE = Regex("reference\\s*:\\s*(.*?)\\s*\\.\\s*nouveau solde", O)
    private val NOTE = Regex("message de l'expediteur\\s*:\\s*(.*?)\\s*\\.?\\s*votre nouveau solde", O)
    private val EXTERNAL_ID = Regex("id de transaction externe\\s*:\\s*([A-Za-z0-9_\\-]+)", O)
    private val PENDING = Regex("en attente", O)

    /**
     * Only isIgnorable consults this list; parse does not check it.
     */
    private val IGNORABLE = listOf(
        Regex("airtime", O),
        Regex("etat de votre decouvert", O),
        Regex("requested link to account", O),
    )
}
