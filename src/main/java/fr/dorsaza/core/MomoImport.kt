package fr.dorsaza.core

import java.time.LocalDate

/** Imports the MTN SMS into the document: plans the review screen and turns choices into operations. */
object MomoImport {

    /** Category for mobile-money service fees. */
    const val FEES_CATEGORY_ID = "cat-frais-momo"
    const val FEES_CATEGORY_NAME = "Frais mobile money"

    /** The fixed "person" an MTN advance is registered under in the loan book. */
    const val ADVANCE_PERSON = "MTN (avance)"

    /** Stable key of a rule / choice for one contact in one direction. */
    fun ruleKey(direction: MomoDirection, key: String): String =
        "${direction.name.lowercase()}|$key"

    /**
     * The review screen: one entry per contact in the SMS not yet imported.
     * [rules] are the remembered choices ([ruleKey] → choice): they prefill the grid.
     * [since] restricts the candidates to messages dated on/after it.
     */
    fun contacts(
        document: Document,
        messages: List<MomoMessage>,
        rules: Map<String, MomoChoice>,
        since: LocalDate? = null,
    ): List<MomoContact> = candidates(document, messages, since)
        .let { groups(it) }
        .map {
            // For example, "in|<key>". The same string is looked up in rules and decides isNew.
            val key = ruleKey(it.direction, it.key)
            MomoContact(
                direction = it.direction,
                key = it.key,
                name = it.name,
                count = it.messages.size,
                total = it.messages.sumOf(::amountOf),
                choice = validChoice(it.direction, rules[key], it.default),
                isNew = key !in rules,
                options = optionsFor(it.direction),
            )
        }
        .sortedWith(compareByDescending<MomoContact> { it.isNew }.thenByDescending { it.count }.thenBy { it.name })

    /**
     * Turns the reviewed choices into document operations. Every operation carries a
     * stable id derived from the MTN transaction id, and candidates already present in
     * [document] never reach this point.
     *
     * Advances join the "MTN (avance)" loan; an advance repayment first pays off the
     * outstanding advance, the rest becomes a fee. Ignored names keep their messages out entirely.
     */
    fun operations(
        document: Document,
        messages: List<MomoMessage>,
        choices: Map<String, MomoChoice>,
        since: LocalDate? = null,
    ): List<ImportedOperation> {
        // Same candidate set as contacts, so the choice keys from the review screen match these
        // messages.
        val cands = candidates(document, messages, since)
        // Unreviewed names fall back to their default choice.
        val defaults = groups(cands).associate { ruleKey(it.direction, it.key) to it.default }
        fun choiceFor(direction: MomoDirection, key: String): MomoChoice =
            ruleKey(direction, key)
                .let { validChoice(direction, choices[it], defaults[it] ?: defaultFor(direction, emptyList())) }

        // Running balance of the advance still owed to MTN, seeded from the loan book. Candidates
        // are sorted by time, so each repayment is measured against the advances that came before
        // it in this batch.
        var advanceDebt = outstandingAdvance(document)
        val out = mutableListOf<ImportedOperation>()

        for (message in cands) {
            val id = baseId(message)
            val date = message.at.toLocalDate()
            when (message) {
                is MomoAdvance -> {
                    // Advances in this batch raise the debt before any later repayment is split.
                    advanceDebt += message.amount
                    out += ImportedOperation(
                        id = id, type = OpType.LOAN_IN, amount = message.amount, date = date,
                        label = "Avance MTN", categoryId = null,
                        note = "", person = ADVANCE_PERSON,
                    )
                }

                is MomoAdvanceRepaid -> {
                    // A repayment counts as principal only up to the outstanding advance. With a
                    // debt of 5000 and a repayment of 5500, principal is 5000 and the remaining
                    // 500 becomes a fee.
                    val principal = minOf(message.amount, advanceDebt)
                    advanceDebt -= principal
                    val fees = message.amount - principal
                    // When nothing is owed, no loan operation is emitted and the whole amount goes
                    // to a fee whose label says the advance was not imported.
                    if (principal > 0) out += ImportedOperation(
                        id = id, type = OpType.REPAYMENT_OUT, amount = principal, date = date,
                        label = "Remboursement avance MTN", categoryId = null,
                        note = "", person = ADVANCE_PERSON,
                    )
                    if (fees > 0) out += fee(
                        baseId = id, amount = fees, date = date,
                        label = if (principal == 0L) "Remboursement d'avance MTN (avance non importée)"
                        else "Frais d'avance MTN",
                    )
                }

                is MomoReceived -> {
                    val choice = choiceFor(MomoDirection.IN, message.from.key)
                    // Ignoring a name also skips its fee.
                    if (choice == MomoChoice.IGNORE) continue
                    val name = tidyName(message.from.name)
                    out += when (choice) {
                        MomoChoice.REPAYMENT_IN -> ImportedOperation(
                            id = id, type = OpType.REPAYMENT_IN, amount = message.amount, date = date,
                            label = "Remboursement reçu · $name", categoryId = null,
                            note = message.note, person = name,
                        )
                        MomoChoice.LOAN_IN -> ImportedOperation(
                            id = id, type = OpType.LOAN_IN, amount = message.amount, date = date,
                            label = "J'ai emprunté · $name", categoryId = null,
                            note = message.note, person = name,
                        )
                        else -> ImportedOperation(
                            id = id, type = OpType.INCOME, amount = message.amount, date = date,
                            label = message.note.ifBlank { "Reçu de $name" }, categoryId = null,
                            note = "", person = "",
                        )
                    }
                    // The fee is a separate EXPENSE operation with id "<base>:fee" in the fees
                    // category.
                    if (message.fee > 0) out += fee(id, message.fee, date, "Frais MoMo")
                }

                is MomoTransferSent -> {
                    val choice = choiceFor(MomoDirection.OUT, message.to.key)
                    if (choice == MomoChoice.IGNORE) continue
                    val name = tidyName(message.to.name)
                    out += when (choice) {
                        MomoChoice.LOAN_OUT -> ImportedOperation(
                            id = id, type = OpType.LOAN_OUT, amount = message.amount, date = date,
                            label = "J'ai prêté · $name", categoryId = null,
                            note = message.reference, person = name,
                        )
                        MomoChoice.REPAYMENT_OUT -> ImportedOperation(
                            id = id, type = OpType.REPAYMENT_OUT, amount = message.amount, date = date,
                            label = "J'ai remboursé · $name", categoryId = null,
                            note = message.reference, person = name,
                        )
                        else -> ImportedOperation(
                            id = id, type = OpType.EXPENSE, amount = message.amount, date = date,
                            label = message.reference.ifBlank { "Transfert à $name" }, categoryId = null,
                            note = "Transfert MoMo à $name", person = "",
                        )
                    }
                    if (message.fee > 0) out += fee(id, message.fee, date, "Frais de transfert")
                }

                is MomoPayment -> {
                    val choice = choiceFor(MomoDirection.OUT, message.merchant.key)
                    if (choice == MomoChoice.IGNORE) continue
                    // The expense label uses the service spelling, with underscores turned into
                    // spaces, while the loan labels use the tidied name.
                    val service = serviceName(message.merchant.name)
                    val person = tidyName(message.merchant.name)
                    out += when (choice) {
                        MomoChoice.LOAN_OUT -> ImportedOperation(
                            id = id, type = OpType.LOAN_OUT, amount = message.amount, date = date,
                            label = "J'ai prêté · $person", categoryId = null,
                            note = "", person = person,
                        )
                        MomoChoice.REPAYMENT_OUT -> ImportedOperation(
                            id = id, type = OpType.REPAYMENT_OUT, amount = message.amount, date = date,
                            label = "Remboursement · $person", categoryId = null,
                            note = "", person = person,
                        )
                        else -> ImportedOperation(
                            id = id, type = OpType.EXPENSE, amount = message.amount, date = date,
                            label = service, categoryId = null, note = "", person = "",
                        )
                    }
                    if (message.fee > 0) out += fee(id, message.fee, date, "Frais de paiement MoMo")
                }
            }
        }
        // Drops zero and negative amounts, for example a received message with amount 0.
        return out.filter { it.amount > 0 }
    }

    // ── Advance book ────────────────────────────────────────────────────────────

    /** The outstanding MTN advance ("MTN (avance)" net debt), 0 if repaid in full. */
    private fun outstandingAdvance(document: Document): Long {
        // The name is matched case-insensitively, so a differently cased "MTN (avance)" entry
        // still counts.
        val net = loanPositions(document).people
            .find { it.name.equals(ADVANCE_PERSON, ignoreCase = true) }?.net ?: 0L
        // A negative net is what is owed to MTN. For example, net -3000 gives 3000, and a positive
        // net gives 0.
        return if (net < 0) -net else 0L
    }

    /** The latest account balance reported by the operator (most recent message that carries one). */
    fun latestBalance(messages: List<MomoMessage>): MomoBalance? =
        messages
            .mapNotNull { message ->
                when (message) {
                    is MomoReceived -> message.balance
                    is MomoTransferSent -> message.balance
                    is MomoPayment -> message.balance
                    else -> null
                }?.let { MomoBalance(it, message.at) }
            }
            .maxByOrNull { it.at }

    // ── Internals ───────────────────────────────────────────────────────────────

    /** A contact's messages in one direction; [default] prefills its row in the grid. */
    private class Group(
        val direction: MomoDirection,
        val key: String,
        val name: String,
        val messages: List<MomoMessage>,
        val default: MomoChoice,
    )

    /**
     * These strings are part of every stored id. Renaming one would make earlier imports of that
     * kind look new.
     */
    private fun kind(m: MomoMessage): String = when (m) {
        is MomoReceived -> "received"
        is MomoTransferSent -> "sent"
        is MomoPayment -> "payment"
        is MomoAdvance -> "advance"
        is MomoAdvanceRepaid -> "repaid"
    }

    /**
     * Ids look like "momo:sent:<txId>", and a fee adds ":fee". Changing this format or the kind
     * strings would stop importedBaseIds from recognising earlier imports, so they would be
     * imported again.
     */
    private fun baseId(m: MomoMessage): String = "momo:${kind(m)}:${m.txId}"
    private fun amountOf(m: MomoMessage): Long = when (m) {
        is MomoReceived -> m.amount
        is MomoTransferSent -> m.amount
        is MomoPayment -> m.amount
        is MomoAdvance -> m.amount
        is MomoAdvanceRepaid -> m.amount
    }

    /** Ids of operations already in the document, stripped back to their base id. */
    private fun importedBaseIds(document: Document): Set<String> =
        document.operations.map { it.id }
            .filter { it.startsWith("momo:") }
            .map { it.removeSuffix(":fee") }
            .toSet()

    private fun candidates(
        document: Document,
        messages: List<MomoMessage>,
        since: LocalDate?,
    ): List<MomoMessage> {
        val known = importedBaseIds(document)
        return messages
            .asSequence()
            .filter { it !is MomoAdvance || !it.pending } // pending advances stay out
            .filter { since == null || !it.at.toLocalDate().isBefore(since) }
            .filter { baseId(it) !in known }
            .distinctBy { baseId(it) } // one entry per transaction
            .sortedWith(compareBy({ it.at }, { it.txId }))
            .toList()
    }

    /** How many messages are already in the document. */
    fun alreadyImportedCount(document: Document, messages: List<MomoMessage>, since: LocalDate? = null): Int {
        // Uses the same filters as candidates, so this count plus the candidate count covers every
        // distinct transaction since [since].
        val known = importedBaseIds(document)
        return messages
            .asSequence()
            .filter { it !is MomoAdvance || !it.pending }
            .filter { since == null || !it.at.toLocalDate().isBefore(since) }
            .distinctBy { baseId(it) }
            .count { baseId(it) in known }
    }

    private fun groups(cands: List<MomoMessage>): List<Group> {
        val keyed = cands.mapNotNull { m ->
            when (m) {
                is MomoReceived -> Triple(MomoDirection.IN, m.from, m)
                is MomoTransferSent -> Triple(MomoDirection.OUT, m.to, m)
                is MomoPayment -> Triple(MomoDirection.OUT, m.merchant, m)
                else -> null
            }
        }
        // The key combines direction and contact, so the same contact can have separate IN and OUT
        // rows with separate rules.
        return keyed.groupBy { it.first to it.second.key }.map { (key, triples) ->
            val msgs = triples.map { it.third }
            // The last message is the most recent one, so the latest spelling of the contact's
            // name is used. Transfers and payments to the same key share one group, and the group
            // is labelled by the newest message's kind.
            val isPayment = triples.last().third is MomoPayment
            Group(
                direction = key.first,
                key = key.second,
                name = if (isPayment) serviceName(triples.last().second.name)
                else tidyName(triples.last().second.name),
                messages = msgs,
                default = defaultFor(key.first, msgs),
            )
        }
    }

    private fun defaultFor(direction: MomoDirection, messages: List<MomoMessage>): MomoChoice = when (direction) {
        MomoDirection.IN -> MomoChoice.INCOME
        // If any payment in the group is tagged "loan_repayment", the whole group defaults to a
        // repayment rather than an expense.
        MomoDirection.OUT -> if (messages.any { it is MomoPayment && it.externalId == "loan_repayment" }) {
            MomoChoice.REPAYMENT_OUT
        } else MomoChoice.EXPENSE
    }

    /**
     * List order is the order the options are shown. Membership in these lists also decides which
     * remembered choices validChoice accepts.
     */
    private val IN_OPTIONS = listOf(MomoChoice.INCOME, MomoChoice.REPAYMENT_IN, MomoChoice.LOAN_IN, MomoChoice.IGNORE)
    private val OUT_OPTIONS = listOf(MomoChoice.EXPENSE, MomoChoice.LOAN_OUT, MomoChoice.REPAYMENT_OUT, MomoChoice.IGNORE)

    private fun optionsFor(direction: MomoDirection): List<MomoChoice> =
        if (direction == MomoDirection.IN) IN_OPTIONS else OUT_OPTIONS

    /** A remembered choice may only survive if it still makes sense for the direction. */
    private fun validChoice(direction: MomoDirection, wanted: MomoChoice?, fallback: MomoChoice): MomoChoice =
        if (wanted != null && wanted in optionsFor(direction)) wanted else fallback

    /**
     * Every fee for a transaction gets the same ":fee" id, so at most one fee per transaction can
     * be stored without a clash.
     */
    private fun fee(baseId: String, amount: Long, date: LocalDate, label: String): ImportedOperation =
        ImportedOperation(
            id = "$baseId:fee",
            type = OpType.EXPENSE,
            amount = amount,
            date = date,
            label = label,
            categoryId = FEES_CATEGORY_ID,
            note = "",
            person = "",
        )

    /**
     * Rewrites ALL-CAPS words with only the first letter of each hyphenated part in
     * upper case; words containing a lowercase letter are kept as-is.
     */
    internal fun tidyName(raw: String): String = raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ") { word ->
        if (word.any { it.isLowerCase() }) word
        else word.lowercase().split('-').joinToString("-") { part ->
            if (part.isEmpty()) part else part[0].uppercase() + part.substring(1)
        }
    }

    /** Underscores become spaces: orange_money → orange money. */
    private fun serviceName(raw: String): String = raw.replace('_', ' ').trim()
}
