/*
 * Tests the Mobile Money SMS pipeline. MomoSmsParser turns one text into a typed message or null.
 * MomoScanner splits pasted text or an SMS backup, counting recognised, ignored and unrecognised
 * texts. MomoImport turns messages and per-contact choices into Operations and skips transactions
 * already in the Document. The Sms object builds texts in the wordings the parser reads, with
 * defaults for balance, fee and note, so each test sets only the fields it checks. Operation ids
 * take the form "momo:<kind>:<txId>", with ":fee" added for fee lines, and those ids are how
 * re-imports are recognised.
 */
package fr.dorsaza.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** SMS texts in the operator's wordings that MomoSmsParser reads (the app tests use them too). */
internal object Sms {
    /**
     * The parser must read this exact date layout back into the same LocalDateTime, as
     * parserReadsEachKind checks.
     */
    private val F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    fun received(amount: Long, from: String, at: LocalDateTime, tx: String, balance: Long = 10_000, fee: Long = 0, note: String = "") =
        "Vous avez reçu $amount FCFA de $from sur votre compte Mobile Money à ${F.format(at)}. Message de l'expéditeur : $note. " +
            "Votre nouveau solde est de $balance FCFA. Frais : $fee FCFA. Transaction Id: $tx."
    /**
     * The balance may be negative; marie uses -250 to show an overdraft.
     */
    fun sent(amount: Long, to: String, at: LocalDateTime, tx: String, balance: Long = 10_000, fee: Long = 0, ref: String = "") =
        "Transfert de $amount FCFA effectué avec succès à $to le ${F.format(at)}. Frais $fee FCFA. Référence : $ref. " +
            "Nouveau solde : $balance FCFA. Transaction Id : $tx."
    /**
     * An external id of "loan_repayment" turns the payment into a loan repayment instead of an
     * expense.
     */
    fun payment(amount: Long, merchant: String, at: LocalDateTime, tx: String, balance: Long = 10_000, fee: Long = 0, external: String = "ABC-1") =
        "Une transaction de $amount FCFA effectuée par $merchant sur votre compte d'argent mobile s'est terminée avec succès à " +
            "${F.format(at)}. Les frais s'élevaient à $fee FCFA. Nouveau solde : $balance FCFA. " +
            "Identifiant de transaction financière : $tx. ID de transaction externe : $external."
    /**
     * pending adds the "en attente" status, and the import skips such an advance.
     */
    fun advance(amount: Long, at: LocalDateTime, tx: String, pending: Boolean = false) =
        "Vous avez reçu une avance de $amount FCFA le ${F.format(at)}." + (if (pending) " Statut : en attente." else "") + " ID transact. : $tx."
    fun repaid(amount: Long, at: LocalDateTime, tx: String) =
        "Le montant de $amount FCFA a été remboursé depuis votre compte Mobile Money le ${F.format(at)}. " +
            "Identifiant de la transaction financière : $tx."
    /**
     * Uses a curly apostrophe and carries no transaction, so the parser classes it as ignorable.
     */
    const val OVERDRAFT = "L’état de votre découvert : 0 FCFA utilisé."
}

/**
 * Every message is anchored on t, 2025-01-10 10:00, and the three base texts carry transaction ids
 * 1001 to 1003.
 */
class MomoRulesTest {
    private val t = LocalDateTime.of(2025, 1, 10, 10, 0)
    private val day = t.toLocalDate()
    private fun parse(s: String) = MomoSmsParser.parse(s)
    /**
     * Keeps only the parsed messages and drops the scan counters.
     */
    private fun scan(vararg texts: String) = MomoScanner.scanTexts(texts.toList()).messages
    /**
     * Renders each operation as one "id type amount label categoryId person" line: a null category
     * prints "null", and an empty person leaves a trailing space.
     */
    private fun ops(doc: Document, messages: List<MomoMessage>, choices: Map<String, MomoChoice> = emptyMap()) =
        MomoImport.operations(doc, messages, choices).map { "${it.id} ${it.type} ${it.amount} ${it.label} ${it.categoryId} ${it.person}" }
    /**
     * Builds an operation that is already in the document, to test which messages count as already
     * imported.
     */
    private fun op(id: String, type: OpType, amount: Long, person: String = "") =
        Operation(id, type, amount, day, "", person = person, updatedAt = Instant.EPOCH)

    /**
     * Received 5000 with fee 25, balance 15 000 and note "Loyer".
     */
    private val jean = Sms.received(5000, "JEAN DUPONT (237670000001)", t, "1001", 15_000, fee = 25, note = "Loyer")
    /**
     * Sent 2000 one hour later with fee 100, leaving balance -250.
     */
    private val marie = Sms.sent(2000, "MARIE NGO (237690000002)", t.plusHours(1), "1002", -250, fee = 100)
    /**
     * A payment two hours later whose external id marks it as a loan repayment.
     */
    private val eneo = Sms.payment(3000, "ENEO_CAMEROUN (Factures)", t.plusHours(2), "1003", 9850, fee = 50, external = "loan_repayment")

    @Test fun parserReadsEachKind() {
        // Digits in parentheses become the party's second field; other text, as with "Factures",
        // goes to the third.
        assertEquals(MomoReceived(5000, MomoParty("JEAN DUPONT", "237670000001", null), t, 25, 15_000, "1001", "Loyer"), parse(jean))
        assertEquals(MomoTransferSent(2000, MomoParty("MARIE NGO", "237690000002", null), t.plusHours(1), 100, -250, "1002", ""), parse(marie))
        assertEquals(MomoPayment(3000, MomoParty("ENEO_CAMEROUN", null, "Factures"), t.plusHours(2), 50, 9850, "1003", "loan_repayment"), parse(eneo))
        assertEquals(MomoAdvance(5000, t, "1004", pending = true), parse(Sms.advance(5000, t, "1004", pending = true)))
        assertEquals(MomoAdvance(5000, t, "1005", pending = false), parse(Sms.advance(5000, t, "1005")))
        assertEquals(MomoAdvanceRepaid(5500, t, "1006"), parse(Sms.repaid(5500, t, "1006")))
        // Accents, odd spaces and a curly apostrophe; no fee, balance nor note; a name without details.
        assertEquals(MomoReceived(700, MomoParty("PAUL", null, null), t, 0, null, "1007", ""),
            parse("Vous avez\u00a0reçu 700\u202FXAF de PAUL sur votre compte d’argent mobile 2025-01-10 10:00:00. Transaction Id: 1007"))
    }

    @Test fun parserRefusesIncompleteAndKnowsIgnorable() {
        assertNull(parse(jean.substringBefore(" Transaction Id")))          // no transaction id
        assertNull(parse(marie.replace("2025-01-10", "2025-13-10")))        // impossible date
        assertNull(parse(Sms.advance(5000, t, "1").substringBefore(" ID"))) // an advance without its id
        assertNull(parse("Bonjour, votre colis est arrivé."))
        assertNull(parse("  "))
        // Ignorable texts are known non-transactions, unlike the unrecognised ones that return
        // null.
        assertTrue(MomoSmsParser.isIgnorable(Sms.OVERDRAFT))
        assertTrue(MomoSmsParser.isIgnorable("Yello ! Achat de 500 FCFA de crédit AIRTIME réussi."))
        assertFalse(MomoSmsParser.isIgnorable(jean))
    }

    @Test fun scannerSplitsPastedTextAndClassifies() {
        // The tx id "x" is not accepted, so the text ends up unrecognised.
        val noId = Sms.received(700, "ALI", t, "x")
        val preamble = "Voici les messages de la semaine dernière :"
        // The short lead-in "Copie :" is not among the pieces, while the longer preamble on the
        // next line is kept as its own first piece.
        assertEquals(listOf(MomoSmsParser.flatten(jean), MomoSmsParser.flatten(marie)), MomoScanner.split("Copie :\n$jean\n\n$marie"))
        assertEquals(MomoSmsParser.flatten(preamble), MomoScanner.split("$preamble $jean").first())
        // With no message start, the whole text comes back as one piece with its spaces collapsed.
        assertEquals(listOf("sans prefixe"), MomoScanner.split("  sans   prefixe "))

        // Six pieces: preamble, jean, overdraft, marie and noId twice. Two parse, one is ignored,
        // and the repeated noId is listed once among the unrecognised.
        val scan = MomoScanner.scanText("$preamble\n$jean\n${Sms.OVERDRAFT}\n$marie\n$noId $noId")
        assertEquals(listOf("1001", "1002"), scan.messages.map { it.txId })
        assertEquals(6, scan.total)
        assertEquals(1, scan.ignored)
        assertEquals(listOf(MomoSmsParser.flatten(preamble), MomoSmsParser.flatten(noId)), scan.unrecognized)
        // Blank texts are not counted; a long unrecognised text is cut.
        val long = MomoScanner.scanTexts(listOf("x".repeat(400), " "))
        assertEquals(1, long.total)
        assertEquals("x".repeat(300) + "…", long.unrecognized.single())
    }

    @Test fun scannerReadsSmsBackups() {
        // Reads a backup XML resource line by line, as scanBackup takes a sequence of lines.
        val lines = javaClass.getResourceAsStream("/momo/backup.xml")!!.bufferedReader().readLines().asSequence()
        val backup = MomoScanner.scanBackup(lines)
        // Three SMS come from the Mobile Money sender and two from others; only the sender's three
        // are scanned, giving one ignored and two messages.
        assertEquals(listOf(3, 2, true), listOf(backup.fromSender, backup.fromOthers, backup.isBackupFile))
        assertEquals(listOf(3, 1), listOf(backup.scan.total, backup.scan.ignored))
        // "Cadeau & fleurs" shows that XML entities in the bodies are decoded.
        assertEquals(listOf("Loyer", "Cadeau & fleurs"),
            backup.scan.messages.map { (it as? MomoReceived)?.note ?: (it as MomoTransferSent).reference })
        // A backup with no messages gives an empty scan and is not flagged as a backup file.
        assertEquals(BackupScan(MomoScan(), 0, 0, false), MomoScanner.scanBackup(sequenceOf("<?xml version='1.0' ?>", "<smses count=\"0\" />")))
        // Entities are decoded once, so "&amp;lt;" becomes "&lt;" and not "<". Decimal and hex
        // character references both give "é", and code point 0x110000, beyond Unicode, is left as
        // written.
        assertEquals("été &lt; &#x110000;", MomoScanner.decodeXml("&#233;t&#xE9; &amp;lt; &#x110000;"))
    }

    @Test fun contactsOfferTheirSideWithRemembered() {
        val orange = Sms.payment(1500, "ORANGE_MONEY (Boutique)", t, "1008")
        val jean2 = Sms.received(1000, "Jean Dupont (237670000001)", t.plusDays(1), "1011")
        // Rules are keyed by direction and phone number.
        val rules = mapOf(
            MomoImport.ruleKey(MomoDirection.OUT, "237690000002") to MomoChoice.LOAN_OUT,
            MomoImport.ruleKey(MomoDirection.IN, "237670000001") to MomoChoice.EXPENSE, // not an IN choice: refused
        )
        // Jean's two receipts share a phone number despite the different capitals, so they merge
        // into one contact: 5000 + 1000 = 6000.
        val contacts = MomoImport.contacts(Document(), scan(jean, jean2, marie, eneo, orange), rules)
        // Merchants keep their case with underscores turned into spaces, while people get title
        // case. isNew is false wherever a rule key exists, even the refused one.
        assertEquals(listOf(
            listOf("ENEO CAMEROUN", 1, 3000L, MomoChoice.REPAYMENT_OUT, true),   // "loan_repayment" payments
            listOf("ORANGE MONEY", 1, 1500L, MomoChoice.EXPENSE, true),
            listOf("Jean Dupont", 2, 6000L, MomoChoice.INCOME, false),
            listOf("Marie Ngo", 1, 2000L, MomoChoice.LOAN_OUT, false),
        ), contacts.map { listOf(it.name, it.count, it.total, it.choice, it.isNew) })
        // Incoming contacts are offered these choices, and the refused EXPENSE rule falls back to
        // INCOME.
        assertEquals(listOf(MomoChoice.INCOME, MomoChoice.REPAYMENT_IN, MomoChoice.LOAN_IN, MomoChoice.IGNORE), contacts[2].options)
        // Outgoing contacts are offered the expense, lending and repayment choices.
        assertEquals(listOf(MomoChoice.EXPENSE, MomoChoice.LOAN_OUT, MomoChoice.REPAYMENT_OUT, MomoChoice.IGNORE), contacts[3].options)
    }

    @Test fun operationsFollowEachKindAndChoice() {
        val paul = Sms.received(1000, "PAUL (237650000003)", t, "1012")
        // ALI is set to IGNORE, so neither the receipt nor its fee of 10 produces any line.
        val ali = Sms.received(800, "ALI (237650000004)", t, "1013", fee = 10)
        // An external id other than "loan_repayment" keeps the payment a plain expense, and with
        // fee 0 there is no fee line.
        val eneo2 = Sms.payment(3000, "ENEO_CAMEROUN (Factures)", t.plusHours(2), "1003", external = "X")
        val choices = mapOf(
            MomoImport.ruleKey(MomoDirection.IN, "237650000003") to MomoChoice.LOAN_IN,
            MomoImport.ruleKey(MomoDirection.IN, "237650000004") to MomoChoice.IGNORE,
            MomoImport.ruleKey(MomoDirection.OUT, "237690000002") to MomoChoice.LOAN_OUT,
        )
        val fees = MomoImport.FEES_CATEGORY_ID
        // The input is shuffled, and the output follows message time. Received and sent fees
        // become separate EXPENSE lines in the fees category, and the LOAN_IN choice sets the
        // person to the title-cased name.
        assertEquals(listOf(
            "momo:received:1001 INCOME 5000 Loyer null ",
            "momo:received:1001:fee EXPENSE 25 Frais MoMo $fees ",
            "momo:received:1012 LOAN_IN 1000 J'ai emprunté · Paul null Paul",
            "momo:sent:1002 LOAN_OUT 2000 J'ai prêté · Marie Ngo null Marie Ngo",
            "momo:sent:1002:fee EXPENSE 100 Frais de transfert $fees ",
            "momo:payment:1003 EXPENSE 3000 ENEO CAMEROUN null ",
        ), ops(Document(), scan(eneo2, marie, ali, paul, jean), choices))
        // With a zero fee and no remembered choice, a transfer becomes one EXPENSE labelled with
        // the recipient.
        assertEquals(listOf("momo:sent:1002 EXPENSE 2000 Transfert à Marie Ngo null "),
            ops(Document(), scan(marie.replace("Frais 100", "Frais 0"))))
        // Imported operations go to the "acc-momo" account.
        assertEquals("acc-momo", MomoImport.operations(Document(), scan(jean), emptyMap()).first().accountId)
    }

    @Test fun alreadyImportedMessagesStayOut() {
        // Only the fee id of transfer 1002 is present, yet the whole transfer is treated as
        // imported.
        val doc = Document(operations = listOf(op("momo:received:1001", OpType.INCOME, 5000), op("momo:sent:1002:fee", OpType.EXPENSE, 100)))
        val messages = scan(jean, marie, eneo, eneo)
        // The duplicated payment is imported once, as a repayment with its 50 fee.
        assertEquals(listOf("momo:payment:1003 REPAYMENT_OUT 3000 Remboursement · Eneo_cameroun null Eneo_cameroun",
            "momo:payment:1003:fee EXPENSE 50 Frais de paiement MoMo ${MomoImport.FEES_CATEGORY_ID} "), ops(doc, messages))
        // Two messages are already imported: 1001 through its main id and 1002 through its fee id.
        assertEquals(2, MomoImport.alreadyImportedCount(doc, messages))
        assertEquals(listOf("ENEO CAMEROUN"), MomoImport.contacts(doc, messages, emptyMap()).map { it.name })
    }

    @Test fun advancesJoinTheMtnLoan() {
        val pending = scan(Sms.advance(5000, t, "1004", pending = true))
        // A pending advance produces no operation and does not count as imported.
        assertEquals(emptyList<String>(), ops(Document(), pending))
        assertEquals(0, MomoImport.alreadyImportedCount(Document(), pending))
        // Given out of order: the repayment comes after the advance in time, so 5000 is principal and 500 fees.
        assertEquals(listOf(
            "momo:advance:1005 LOAN_IN 5000 Avance MTN null MTN (avance)",
            "momo:repaid:1006 REPAYMENT_OUT 5000 Remboursement avance MTN null MTN (avance)",
            "momo:repaid:1006:fee EXPENSE 500 Frais d'avance MTN ${MomoImport.FEES_CATEGORY_ID} ",
        ), ops(Document(), scan(Sms.repaid(5500, t.plusDays(1), "1006"), Sms.advance(5000, t, "1005"))))
        // With no matching advance, the full 5500 is recorded as a fee expense.
        assertEquals(listOf("momo:repaid:1006:fee EXPENSE 5500 Remboursement d'avance MTN (avance non importée) ${MomoImport.FEES_CATEGORY_ID} "),
            ops(Document(), scan(Sms.repaid(5500, t, "1006"))))
        // The advance already in the loan book counts.
        val owed = Document(operations = listOf(op("momo:advance:1", OpType.LOAN_IN, 3000, "mtn (avance)")))
        // The loan already in the document matches the advance person in any case, so 3300 splits
        // into 3000 of principal and 300 of fees.
        assertEquals(listOf(3000L, 300L), MomoImport.operations(owed, scan(Sms.repaid(3300, t, "1006")), emptyMap()).map { it.amount })
    }

    @Test fun periodFilterAndLatestBalance() {
        val old = Sms.received(900, "PAUL (237650000003)", t.minusDays(1), "1000", balance = 99)
        val messages = scan(old, jean, marie, Sms.advance(5000, t.plusHours(5), "1005"))
        val doc = Document(operations = listOf(op("momo:received:1000", OpType.INCOME, 900)))
        // since = day drops the message from the day before. 1001 and 1002 each appear twice, as
        // operation and fee, and the advance once.
        assertEquals(listOf("1001", "1001", "1002", "1002", "1005"),
            MomoImport.operations(Document(), messages, emptyMap(), since = day).map { it.id.split(':')[2] })
        assertEquals(listOf("Jean Dupont", "Marie Ngo"), MomoImport.contacts(Document(), messages, emptyMap(), since = day).map { it.name }.sorted())
        // The only imported message falls before the period, so the count is 0 with since and 1
        // without.
        assertEquals(0, MomoImport.alreadyImportedCount(doc, messages, since = day))
        assertEquals(1, MomoImport.alreadyImportedCount(doc, messages))
        // The advance at t+5h carries no balance, so the latest balance comes from marie at t+1h.
        assertEquals(MomoBalance(-250, t.plusHours(1)), MomoImport.latestBalance(messages))
        // A repayment carries no balance, so with no other message the result is null.
        assertNull(MomoImport.latestBalance(scan(Sms.repaid(10, t, "1"))))
    }
}
