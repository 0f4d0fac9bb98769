package fr.dorsaza.core

object MomoScanner {
    /** Nombre max de SMS non reconnus conservés. */
    const val MAX_UNRECOGNIZED_KEPT = 100

    /** Longueur max d'un SMS non reconnu conservé. */
    const val MAX_UNRECOGNIZED_LENGTH = 300

    private const val MIN_PREAMBLE = 30
    private val OPT = RegexOption.IGNORE_CASE

    /**
     * Préfixes de début de SMS MoMo : chaque correspondance ouvre un nouveau SMS.
     */
    private val START = Regex(
        "vous avez recu (?:\\d|une avance)" +
            "|transfert de \\d" +
            "|une transaction de \\d" +
            "|le montant de \\d" +
            "|yello you have received" +
            "|l'etat de votre decouvert" +
            "|hello, the requested link",
        OPT,
    )

    /**
     * Lit une sauvegarde SMS (`.xml`) ligne par ligne : chaque `<sms ` ouvre un
     * enregistrement. Seuls les corps des SMS de l'expéditeur demandé sont classés ; les
     * autres expéditeurs sont seulement comptés.
     */
    fun scanBackup(
        lines: Sequence<String>,
        sender: String = "mobilemoney",
    ): BackupScan {
        val target = normalizeSender(sender)
        val bodies = mutableListOf<String>()
        var otherSenders = 0
        var sawSms = false
        for (line in lines) {
            if ("<sms " in line) {
                // A single line can hold several records, so each `<sms ` piece is one record and
                // the text before the first one is dropped.
                for (record in line.split("<sms ").drop(1)) {
                    val address = ADDRESS.find(record)?.groupValues?.get(1)?.let { decodeXml(it) } ?: ""
                    if (normalizeSender(address) == target) {
                        bodies += BODY.find(record)?.groupValues?.get(1)?.let { decodeXml(it) } ?: ""
                    } else {
                        otherSenders++
                    }
                    // This is set for other senders too, so it tells an empty backup apart from
                    // one with no SMS from the target sender.
                    sawSms = true
                }
            }
        }
        // bodies.size also counts blank bodies, which scanTexts skips and leaves out of its total.
        return BackupScan(scanTexts(bodies), bodies.size, otherSenders, sawSms)
    }

    /**
     * Découpe un texte brut en SMS individuels, chacun commençant à un préfixe de [START].
     * Le texte placé devant le premier préfixe n'est gardé que s'il fait au moins
     * [MIN_PREAMBLE] caractères.
     */
    fun split(text: String): List<String> {
        val flat = MomoSmsParser.flatten(text)
        if (flat.isEmpty()) return emptyList()
        val starts = START.findAll(flat).map { it.range.first }.toList()
        if (starts.isEmpty()) return listOf(flat)

        val result = mutableListOf<String>()
        if (starts.first() > 0) {
            val preamble = flat.substring(0, starts.first()).trim()
            // A shorter leading fragment is dropped.
            if (preamble.length >= MIN_PREAMBLE) result += preamble
        }
        starts.forEachIndexed { i, start ->
            val end = starts.getOrElse(i + 1) { flat.length }
            result += flat.substring(start, end).trim()
        }
        return result
    }

    /** Classe un bloc de texte (à découper en SMS). */
    fun scanText(text: String): MomoScan = scanTexts(split(text))

    /** Classe des textes de SMS : transactions / ignorables / reste (non reconnu). */
    fun scanTexts(bodies: List<String>): MomoScan {
        val messages = mutableListOf<MomoMessage>()
        val unrecognized = mutableListOf<String>()
        var total = 0
        var ignored = 0
        for (body in bodies) {
            if (body.isBlank()) continue
            total++
            val parsed = MomoSmsParser.parse(body)
            when {
                // Parsing is tried before isIgnorable, so a text that matches both counts as a
                // transaction.
                parsed != null -> messages += parsed
                MomoSmsParser.isIgnorable(body) -> ignored++
                else -> unrecognized += truncate(MomoSmsParser.flatten(body))
            }
        }
        return MomoScan(
            messages = messages,
            total = total,
            ignored = ignored,
            unrecognized = unrecognized.distinct().take(MAX_UNRECOGNIZED_KEPT),
        )
    }

    /**
     * For example, "Mobile-Money" and "MobileMoney" both give "mobilemoney".
     */
    private fun normalizeSender(address: String) =
        address.lowercase().filter { it.isLetterOrDigit() }

    /** Attributs du format de sauvegarde. Le lookbehind empêche de lire l'attribut à la
     *  fin d'un autre nom d'attribut. */
    private val ADDRESS = Regex("""(?<![\w-])address="([^"]*)"""")
    private val BODY = Regex("""(?<![\w-])body="([^"]*)"""")
    private val ENTITY = Regex("""&(#[xX][0-9a-fA-F]+|#\d+|quot|apos|lt|gt|amp);""")

    /** Décode les entités XML en une seule passe (`&amp;lt;` donne bien `&lt;`). */
    fun decodeXml(s: String): String = s.replace(ENTITY) { match ->
        when (val entity = match.groupValues[1]) {
            "amp" -> "&"
            "lt" -> "<"
            "gt" -> ">"
            "quot" -> "\""
            "apos" -> "'"
            else -> {
                // The regex guarantees the entity starts with `#` followed by at least one
                // character, so index 1 exists.
                val code = if (entity[1] == 'x' || entity[1] == 'X')
                    entity.substring(2).toIntOrNull(16)
                else entity.substring(1).toIntOrNull()
                // Character.toChars throws outside 0..0x10FFFF, and toIntOrNull gives null when
                // the number overflows Int; either way the entity is kept as written.
                if (code != null && code in 0..0x10FFFF) String(Character.toChars(code))
                else match.value
            }
        }
    }

    private fun truncate(text: String): String =
        if (text.length > MAX_UNRECOGNIZED_LENGTH) text.take(MAX_UNRECOGNIZED_LENGTH) + "…" else text
}
