package fr.dorsaza.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.dorsaza.core.ACCOUNT_CASH
import fr.dorsaza.core.ACCOUNT_MOMO
import fr.dorsaza.core.AccountKind
import fr.dorsaza.core.BackupScan
import fr.dorsaza.core.DocumentCodec
import fr.dorsaza.core.FinanceRepository
import fr.dorsaza.core.Fund
import fr.dorsaza.core.FundKind
import fr.dorsaza.core.MomoBalance
import fr.dorsaza.core.MomoChoice
import fr.dorsaza.core.MomoContact
import fr.dorsaza.core.MomoImport
import fr.dorsaza.core.MomoScan
import fr.dorsaza.core.MomoScanner
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation
import fr.dorsaza.core.RemoteException
import fr.dorsaza.core.RemoteStore
import fr.dorsaza.core.StoredState
import fr.dorsaza.core.accountBalances
import fr.dorsaza.core.debtLedger
import fr.dorsaza.core.loanPositions
import fr.dorsaza.core.summarize
import fr.dorsaza.core.syncStatus
import fr.dorsaza.core.tontineStatus
import fr.dorsaza.core.totalBalance
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Taille maximale d'un texte lu, en caractères. */
private const val MAX_TEXT_CHARS = 2_000_000

/** Nombre de caractères lus au début d'un fichier pour reconnaître son format. */
private const val HEAD_CHARS = 8 * 1024

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Assumes the Application is a FinanceApp; any other type throws ClassCastException here.
     */
    private val app = application as FinanceApp
    private val repo: FinanceRepository = app.repository
    private val repoState = MutableStateFlow(repo.state())
    private val month = MutableStateFlow(YearMonth.now())
    private val configured = MutableStateFlow(app.settings.isConfigured())

    private val listener = { repoState.value = repo.state() }

    /** Dernière opération supprimée, conservée pour permettre « Annuler ». */
    val deletedOperation = MutableStateFlow<Operation?>(null)

    /** Sécurité de l'app. */
    val security = AppSecurity(app, viewModelScope) { requestSync() }

    private val prefs = AppPrefs(application)

    /** Habillage et mode actifs, enregistrés dans les préférences. */
    val look = MutableStateFlow(prefs.look())
    val mode = MutableStateFlow(prefs.mode())

    fun setLook(value: Look) {
        // Saved before emitting, so observers never see a value that is not yet persisted.
        prefs.saveLook(value)
        look.value = value
    }

    fun setMode(value: Mode) {
        prefs.saveMode(value)
        mode.value = value
    }

    /** Mémoire locale des importations Mobile Money. */
    private val momoStore = MomoStore(application)

    /** Dernier solde lu dans un SMS Mobile Money (persistant). */
    private val momoBalance = MutableStateFlow(momoStore.balance())

    /** Lot en cours d'analyse. */
    private var batch = MomoScan()

    /** Choix réalisés pendant cette session, avant toute confirmation. */
    private var sessionChoices: Map<String, MomoChoice> = emptyMap()

    val momoImport = MutableStateFlow(MomoImportState(balance = momoBalance.value))

    /**
     * Compte les demandes d'ouverture de l'écran MoMo (partages reçus) ;
     * remis à zéro une fois prises en compte.
     */
    val momoOpenRequests = MutableStateFlow(0)

    /**
     * The initial value is computed eagerly, so ui.value is usable right away. Any change in the
     * four flows rebuilds the whole state.
     */
    val ui: StateFlow<UiState> = combine(repoState, month, configured, momoBalance) { state, m, cfg, balance ->
        build(state, m, cfg, balance)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, build(repo.state(), month.value, configured.value, momoBalance.value))

    /**
     * Registers first and then refreshes once, so a change made between creating repoState and
     * registering is not lost.
     */
    init {
        repo.addListener(listener)
        listener()
    }

    /**
     * Unregistering stops the repository from calling into a cleared ViewModel.
     */
    override fun onCleared() { repo.removeListener(listener) }

    /**
     * today is read when the state is built, so it only moves forward when one of the combined
     * flows emits.
     */
    private fun build(state: StoredState, m: YearMonth, cfg: Boolean, balance: MomoBalance?): UiState {
        val doc = state.document
        return UiState(
            month = m,
            summary = summarize(doc, m),
            loans = loanPositions(doc),
            categories = doc.categories.filter { !it.deleted }.sortedBy { it.name.lowercase() },
            allCategories = doc.categories,
            status = state.syncStatus(),
            syncConfigured = cfg,
            lastSyncAt = state.lastSyncAt,
            lastError = state.lastError,
            momoBalance = balance,
            document = doc,
            today = LocalDate.now(),
            accounts = accountBalances(doc),
            totalBalance = totalBalance(doc),
            ledger = debtLedger(doc),
            tontines = doc.funds.filter { !it.deleted }.map { tontineStatus(doc, it, LocalDate.now()) }
        )
    }

    // ---- Navigation ----
    fun previousMonth() { month.value = month.value.minusMonths(1) }
    fun nextMonth() { month.value = month.value.plusMonths(1) }

    /** Retrouve une opération encore active (existait, non supprimée). */
    fun findOperation(id: String?): Operation? {
        if (id == null) return null
        return repo.state().document.operations.firstOrNull { it.id == id && !it.deleted }
    }

    // ---- Opérations ----
    /** Ajoute ou modifie une opération selon [existing]. */
    fun saveOperation(existing: Operation?, draft: OperationDraft) {
        // Looks names up in allCategories, which still includes deleted categories, so an
        // operation keeps its category's name as the label.
        val state = ui.value
        val catName = state.allCategories.find { it.id == draft.categoryId }?.name
        val fundName = state.document.funds.find { it.id == draft.fundId }?.name.orEmpty()
        // Libellé automatique quand aucun libellé n'est saisi.
        val autoLabel = when {
            draft.type.isLoan -> draft.type.title() + " · " + draft.person.trim()
            draft.type == OpType.TRANSFER -> "Virement"
            // Trimming drops the trailing space when the fund has no name, giving just
            // "Cotisation".
            draft.type == OpType.CONTRIBUTION -> ("Cotisation $fundName").trim()
            draft.type == OpType.PAYOUT -> ("Cagnotte $fundName").trim()
            else -> catName ?: draft.type.title()
        }
        // A label that is blank or only whitespace is replaced by the automatic one.
        val label = draft.label.ifBlank { autoLabel }

        if (existing == null) {
            repo.addOperation(
                draft.type, draft.amount, draft.date, label,
                categoryId = draft.categoryId, note = draft.note, person = draft.person, accountId = draft.accountId,
                fundId = draft.fundId, forMonth = draft.forMonth, toAccountId = draft.toAccountId
            )
        } else {
            repo.updateOperation(
                existing.copy(
                    type = draft.type, amount = draft.amount, date = draft.date, label = label,
                    categoryId = draft.categoryId, note = draft.note, person = draft.person,
                    accountId = draft.accountId, toAccountId = draft.toAccountId,
                    fundId = draft.fundId, forMonth = draft.forMonth
                )
            )
        }
        // Switches the displayed month to the operation's month, so the saved entry is visible.
        month.value = YearMonth.from(draft.date)
        requestSync()
    }

    /** Saisie express : ajout sans ouvrir le formulaire complet (date = aujourd'hui). */
    fun quickAdd(type: OpType, amount: Long, categoryId: String?, accountId: String) {
        // An empty label means the automatic label from saveOperation is used.
        saveOperation(null, OperationDraft(type, amount, LocalDate.now(), "", categoryId, "", "", accountId, null, null, null))
    }

    fun deleteOperation(op: Operation) {
        repo.deleteOperation(op.id)
        // Keeps only the most recent deletion; a second delete replaces the first as the undo
        // target.
        deletedOperation.value = op
        requestSync()
    }

    /** Annule la dernière suppression (restaure l'opération). */
    fun undoDelete() {
        // The operation is restored by saving the copy captured before deletion. The undo slot is
        // emptied either way.
        deletedOperation.value?.let { repo.updateOperation(it); requestSync() }
        deletedOperation.value = null
    }

    /** Efface la mémoire d'annulation. */
    fun clearDeleted() { deletedOperation.value = null }

    /** Virement d'un compte vers un autre. Retourne null si OK, sinon le message d'erreur. */
    fun transfer(from: String, to: String, amount: Long, note: String): String? {
        return try {
            repo.addTransfer(from, to, amount, LocalDate.now(), note)
            requestSync()
            null
        } catch (e: IllegalArgumentException) {
            e.message ?: "Virement impossible"
        }
    }

    /** Réajuste le solde d'un compte à une valeur réelle. */
    fun setAccountBalance(id: String, amount: Long) {
        repo.setAccountBalance(id, amount)
        requestSync()
    }

    /** Réajuste le compte Mobile Money sur le dernier solde connu par SMS. */
    fun alignMomoWithSms() {
        // Does nothing until an SMS balance has been read.
        val sms = momoBalance.value ?: return
        repo.setAccountBalance(ACCOUNT_MOMO, sms.amount)
        requestSync()
    }

    /** Ajoute un compte. Retourne null si OK, sinon le message d'erreur. */
    fun addAccount(name: String, balance: Long): String? {
        return try {
            repo.addAccount(name, AccountKind.OTHER, balance)
            requestSync()
            null
        } catch (e: IllegalArgumentException) { e.message }
    }

    fun deleteAccount(id: String) { repo.deleteAccount(id); requestSync() }

    // ---- Tontines ----
    /**
     * Crée une tontine ET enregistre directement les tours déjà versés (0 = aucun).
     * Retourne null si OK, sinon l'erreur.
     */
    fun createTontine(
        name: String, contribution: Long, members: Int,
        start: YearMonth, turn: YearMonth?, pot: Long,
        alreadyPaid: Int
    ): String? {
        return try {
            val fund = repo.addFund(name, FundKind.TONTINE, contribution, members, start, turn, pot)
            // Clamped to the range 0..members. For example, alreadyPaid = 15 with members = 10
            // records 10 turns, and a negative value records none.
            val paidCount = alreadyPaid.coerceIn(0, members)
            repeat(paidCount) { i ->
                val month = start.plusMonths(i.toLong())
                // Each past turn is dated at its month's end, but never after today. For example,
                // start = January with 3 turns paid records January 31, the last day of February
                // and March 31, and the March date falls back to today if the month is not over.
                val paidOn = month.atEndOfMonth().coerceAtMost(LocalDate.now())
                // Turns recorded at creation are always taken from ACCOUNT_CASH.
                repo.addContribution(fund.id, month, contribution, paidOn, accountId = ACCOUNT_CASH)
            }
            requestSync()
            null
        } catch (e: IllegalArgumentException) { e.message ?: "Valeurs invalides" }
    }

    /** Modifie les réglages d'une tontine. */
    fun updateTontine(fund: Fund): String? {
        return try {
            repo.updateFund(fund)
            requestSync()
            null
        } catch (e: IllegalArgumentException) { e.message }
    }

    fun deleteTontine(id: String) { repo.deleteFund(id); requestSync() }

    fun payTontine(fundId: String, month: YearMonth, amount: Long, accountId: String) {
        repo.addContribution(fundId, month, amount, LocalDate.now(), accountId = accountId)
        requestSync()
    }

    // ---- Catégories ----
    fun addCategory(name: String) { repo.addCategory(name); requestSync() }
    fun renameCategory(id: String, name: String) { repo.renameCategory(id, name); requestSync() }
    fun deleteCategory(id: String) { repo.deleteCategory(id); requestSync() }

    // ---- Mobile Money (analyse locale des SMS) ----

    /** Date repère de la période retenue ([days] ≤ 0 : tout analyser). */
    private fun sinceFor(days: Int): LocalDate? =
        if (days > 0) LocalDate.now().minusDays(days.toLong()) else null

    /** L'écran a pris en compte une demande d'ouverture. */
    fun consumeMomoOpenRequest() { momoOpenRequests.value = 0 }

    /**
     * Traite ce que l'utilisateur a partagé à l'application : un texte ou un fichier (sauvegarde).
     * Chaque partage donne un résultat visible à l'écran.
     */
    fun receiveShared(text: String?, uri: Uri?) {
        // D'abord, ramener l'écran sur l'import (même si l'utilisateur était sur un autre onglet).
        momoOpenRequests.value = momoOpenRequests.value + 1
        // The open request was counted before this branch, so every share, even a rejected or
        // empty one, brings the import screen forward to show its notice. A non-content URI is
        // rejected before anything is read, and a URI takes precedence over text.
        when {
            // Seuls les contenus partagés (content://) sont acceptés.
            uri != null && uri.scheme != "content" ->
                showMomoNotice(
                    MomoNotice(
                        NoticeKind.ERROR,
                        "Ce partage n'a pas été accepté.",
                        "Utilise « Choisir un fichier » dans Ban pour importer une sauvegarde."
                    )
                )
            uri != null -> addMomoFile(uri)
            !text.isNullOrBlank() -> addMomoText(text)
            else -> showMomoNotice(
                MomoNotice(
                    NoticeKind.ERROR,
                    "Le partage ne contenait rien à importer.",
                    "Dans Messages, appuie longuement sur un SMS MoMo, puis ⋮ → Partager → Ban."
                )
            )
        }
    }

    /** Analyse du texte collé (un ou plusieurs SMS). */
    fun addMomoText(text: String) {
        // Checked before setMomoBusy, so blank input never shows the busy state.
        if (text.isBlank()) {
            showMomoNotice(
                MomoNotice(
                    NoticeKind.ERROR,
                    "Rien à analyser.",
                    "Colle d'abord un ou plusieurs SMS MoMo (appui long sur le message → Copier)."
                )
            )
            return
        }
        setMomoBusy()
        viewModelScope.launch {
            val scan = try {
                // Scanning runs off the main thread. Any exception becomes a notice, which also
                // clears busy; otherwise the screen would stay busy.
                withContext(Dispatchers.Default) { MomoScanner.scanText(text) }
            } catch (e: Exception) {
                // Quelle que soit la cause, l'étiquette busy doit redescendre.
                showMomoNotice(unexpected(e))
                return@launch
            }
            absorb(scan, backup = null)
        }
    }

    /**
     * Analyse du fichier partagé ou choisi. Le fichier est lu en flux. On détecte le
     * format sur les premiers caractères, puis soit on l'analyse comme une sauvegarde XML,
     * soit on le lit intégralement comme du texte. Les erreurs de lecture sont rendues comme
     * un état.
     */
    fun addMomoFile(uri: Uri) {
        setMomoBusy()
        viewModelScope.launch {
            // Both reading and scanning happen on the IO dispatcher. absorb then runs back in
            // viewModelScope.
            when (val read = withContext(Dispatchers.IO) { readFile(uri) }) {
                is FileRead.Failed -> showMomoNotice(read.notice)
                is FileRead.Plain -> absorb(read.scan, backup = null)
                is FileRead.Backup -> absorb(read.result.scan, read.result)
            }
        }
    }

    /** Lit et analyse tout le contenu du flux partagé. Les erreurs d'accès et de lecture passent en état. */
    private fun readFile(uri: Uri): FileRead = try {
        openAndRead(uri)
    } catch (e: SecurityException) {
        FileRead.Failed(
            MomoNotice(
                NoticeKind.ERROR,
                "Android a refusé l'accès à ce fichier.",
                "Choisis-le avec le bouton « Choisir un fichier » de Ban."
            )
        )
    } catch (e: IOException) {
        FileRead.Failed(
            MomoNotice(
                NoticeKind.ERROR,
                "Lecture du fichier impossible.",
                e.message
            )
        )
    } catch (e: OutOfMemoryError) {
        FileRead.Failed(
            MomoNotice(
                NoticeKind.ERROR,
                "Ce fichier est trop gros pour ce téléphone.",
                "Exporte uniquement la conversation « MobileMoney »."
            )
        )
    }

    /** Ouvre le flux et en tire un [FileRead]. Propage les exceptions d'E/S à [readFile]. */
    private fun openAndRead(uri: Uri): FileRead {
        // openInputStream may return null; that case becomes a notice instead of an exception.
        val stream = getApplication<Application>().contentResolver.openInputStream(uri)
            ?: return FileRead.Failed(
                MomoNotice(
                    NoticeKind.ERROR,
                    "Impossible d'ouvrir ce fichier.",
                    "Choisis-le depuis « Fichiers » ou « Téléchargements »."
                )
            )
        // use closes the stream on every exit, including the early return from the oversized-text
        // branch.
        return stream.use { input ->
            val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 64 * 1024)
            // Le début du fichier suffit à trancher entre sauvegarde XML et simple texte.
            val head = CharArray(HEAD_CHARS)
            // The mark limit (16K chars) must cover what read(head) can consume (at most 8K), or
            // reset() would fail. After reset, the scanner sees the file from its first character,
            // head included.
            reader.mark(16 * 1024)
            // A single read may return fewer than 8K chars even on a larger file. The format check
            // only looks at what came back.
            val read = reader.read(head)
            reader.reset()
            // Either marker within the first read classifies the file as a backup. Anything else
            // is handled as plain text.
            val looksLikeBackup = read > 0 && String(head, 0, read).let {
                "<sms " in it || "<smses" in it
            }
            when {
                // read() returns -1 at end of stream, so a file with no characters is reported as
                // empty.
                read <= 0 -> FileRead.Failed(
                    MomoNotice(NoticeKind.ERROR, "Ce fichier est vide.")
                )
                // The line sequence is read lazily, so the backup scan must finish here while the
                // stream is still open inside use.
                looksLikeBackup -> FileRead.Backup(MomoScanner.scanBackup(reader.lineSequence()))
                else -> {
                    // Du texte, lu en entier dans la limite de 2 millions de caractères.
                    val text = reader.readCapped(limit = MAX_TEXT_CHARS)
                        ?: return FileRead.Failed(
                            MomoNotice(
                                NoticeKind.ERROR,
                                "Ce fichier est trop volumineux pour être lu comme un simple texte.",
                                "Exporte plutôt une sauvegarde XML avec « SMS Backup & Restore »."
                            )
                        )
                    FileRead.Plain(MomoScanner.scanText(text))
                }
            }
        }
    }

    /** Lit un lecteur en entier, en abandonnant (null) au-delà de [limit] caractères. */
    private fun java.io.Reader.readCapped(limit: Int): String? {
        val out = StringBuilder()
        val buffer = CharArray(8 * 1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            out.append(buffer, 0, read)
            // The check runs after each append, so up to one buffer (8K chars) past the limit may
            // be held before giving up. A text of exactly 2_000_000 chars is accepted.
            if (out.length > limit) return null
        }
        return out.toString()
    }

    /** Issue de la lecture d'un fichier partagé. */
    private sealed interface FileRead {
        /** Un simple texte : un ou plusieurs SMS. */
        data class Plain(val scan: MomoScan) : FileRead

        /** Une sauvegarde SMS Backup & Restore. */
        data class Backup(val result: BackupScan) : FileRead

        /** Échec de lecture, déjà formulé pour l'utilisateur. */
        data class Failed(val notice: MomoNotice) : FileRead
    }

    /**
     * Falls back to the exception class name when there is no message, so the detail line is never
     * empty.
     */
    private fun unexpected(e: Exception): MomoNotice = MomoNotice(
        NoticeKind.ERROR,
        "Une erreur inattendue est survenue.",
        e.message ?: e.javaClass.simpleName
    )

    /**
     * Fusionne le résultat d'une analyse au lot en cours, conserve le dernier solde,
     * recalcule la prévisualisation et dit clairement à l'utilisateur quoi faire ensuite.
     */
    private fun absorb(scan: MomoScan, backup: BackupScan?) {
        // Sauvegarde reconnue mais sans aucun SMS MoMo : le message doit l'expliquer.
        if (backup != null && backup.fromSender == 0) {
            val reason = if (backup.fromOthers > 0) {
                "Ce fichier contient ${backup.fromOthers} SMS, mais aucun de l'expéditeur " +
                    "« MobileMoney »."
            } else {
                "Ce fichier ne contient aucun SMS."
            }
            showMomoNotice(
                MomoNotice(
                    NoticeKind.ERROR,
                    reason,
                    "Dans « SMS Backup & Restore », sauvegarde au moins la conversation " +
                        "« MobileMoney »."
                )
            )
            // Returns before touching batch, so SMS gathered earlier stay in the preview.
            // showMomoNotice also clears busy.
            return
        }
        if (scan.messages.isEmpty()) {
            val detail =
                if (scan.total == 0) "Aucun SMS à analyser."
                else "Aucun SMS MoMo reconnu (${scan.total} message(s) examiné(s))."
            showMomoNotice(
                MomoNotice(
                    NoticeKind.ERROR,
                    detail,
                    "Copie le SMS en entier, ou partage-le directement depuis Messages. " +
                        "S'il s'agit d'un SMS MoMo, il est peut-être d'un format que Ban " +
                        "ne connaît pas encore."
                )
            )
            if (scan.unrecognized.isNotEmpty()) {
                // Unrecognized texts are kept for display only: merged with earlier ones,
                // deduplicated and capped at 100. They are not added to batch.
                momoImport.value = momoImport.value.copy(
                    unrecognized = (momoImport.value.unrecognized + scan.unrecognized)
                        .distinct()
                        .take(MomoScanner.MAX_UNRECOGNIZED_KEPT)
                )
            }
            return
        }

        batch += scan
        // The stored balance changes only when the merged batch yields one, so an import without a
        // balance SMS keeps the previous value.
        MomoImport.latestBalance(batch.messages)?.let {
            momoStore.saveBalance(it)
            momoBalance.value = it
        }
        // Recomputes first, so the notice below is chosen from the refreshed operation and
        // already-imported counts.
        recomputeMomo(notice = null)
        val imported = momoImport.value
        val source = backup?.let {
            "${it.fromSender} SMS MobileMoney lus dans le fichier " +
                "(${it.fromOthers} d'autres expéditeurs ignorés). "
        }.orEmpty()
        val notice = when {
            imported.operations.isNotEmpty() -> MomoNotice(
                NoticeKind.SUCCESS,
                source + "${scan.messages.size} message(s) reconnu(s) · " +
                    "${imported.operations.size} opération(s) prête(s) à importer."
            )
            imported.alreadyImported > 0 -> MomoNotice(
                NoticeKind.INFO,
                source + "Tout est déjà importé (${imported.alreadyImported} message(s))."
            )
            else -> MomoNotice(
                NoticeKind.INFO,
                source + "Aucune nouvelle opération à importer.",
                "Les avances « en attente » sont ignorées jusqu'au SMS final. " +
                    "Si tu as limité la période, élargis-la."
            )
        }
        momoImport.value = imported.copy(notice = notice)
    }

    private fun setMomoBusy() { momoImport.value = momoImport.value.copy(busy = true, notice = null) }

    /** Affiche une notice et met fin à l'état occupé. */
    private fun showMomoNotice(notice: MomoNotice) {
        momoImport.value = momoImport.value.copy(busy = false, notice = notice)
    }

    fun dismissMomoNotice() {
        momoImport.value = momoImport.value.copy(notice = null)
    }

    /**
     * Recalcule la prévisualisation à partir du lot en cours (période + choix sauvegardés +
     * choix de la session).
     */
    private fun recomputeMomo(notice: MomoNotice?) {
        // On repart des règles enregistrées ; les choix de la session priment s'ils restent
        // possibles pour le contact.
        val rules = momoStore.rules()
        val since = sinceFor(momoImport.value.periodDays)
        val doc = repo.state().document
        // A session choice replaces the saved rule only if the contact still offers it. Otherwise
        // the contact keeps what the rules gave.
        val contacts = MomoImport.contacts(doc, batch.messages, rules, since).map { c ->
            val session = sessionChoices[MomoImport.ruleKey(c.direction, c.key)]
            if (session != null && c.options.contains(session)) c.copy(choice = session) else c
        }
        // Builds a fresh state. Only periodDays, the persisted balance and the given notice carry
        // over; busy is always reset to false.
        momoImport.value = MomoImportState(
            busy = false,
            periodDays = momoImport.value.periodDays,
            stats = MomoStats(batch.total, batch.messages.size, batch.ignored, batch.unrecognized.size),
            contacts = contacts,
            operations = MomoImport.operations(doc, batch.messages, rules + sessionChoices, since),
            balance = momoBalance.value,
            unrecognized = batch.unrecognized,
            alreadyImported = MomoImport.alreadyImportedCount(doc, batch.messages, since),
            notice = notice
        )
    }

    /** Change la période ; [days] ≤ 0 = tout. Recalcul immédiat, sans rien enregistrer. */
    fun setMomoPeriod(days: Int) {
        momoImport.value = momoImport.value.copy(periodDays = days)
        recomputeMomo(notice = null)
    }

    /** Choisit la destination d'un contact pour cette session ; mémorisée à la confirmation. */
    fun setMomoChoice(contact: MomoContact, choice: MomoChoice) {
        sessionChoices = sessionChoices + (MomoImport.ruleKey(contact.direction, contact.key) to choice)
        // Passes the current notice on, so picking a destination does not hide the last message.
        recomputeMomo(momoImport.value.notice)
    }

    /** Efface le lot en cours et revient à l'écran de saisie (le dernier solde est conservé). */
    fun clearMomo() {
        batch = MomoScan()
        sessionChoices = emptyMap()
        momoImport.value = MomoImportState(balance = momoBalance.value, periodDays = momoImport.value.periodDays)
    }

    /**
     * Confirme l'import des opérations prêtes. Les choix sont ensuite mémorisés en local.
     */
    fun confirmMomoImport() {
        val pending = momoImport.value
        // Nothing is imported or saved when the preview has no operations.
        if (pending.operations.isEmpty()) return

        val added = repo.addImported(
            pending.operations,
            listOf(MomoImport.FEES_CATEGORY_ID to MomoImport.FEES_CATEGORY_NAME)
        )
        // Purement local, ne déclenche pas de synchronisation.
        momoStore.saveRules(pending.contacts.associate { MomoImport.ruleKey(it.direction, it.key) to it.choice })
        // The batch and session choices are cleared once the choices are saved, so the next share
        // starts from the saved rules.
        sessionChoices = emptyMap()
        batch = MomoScan()

        // maxOf cannot throw here because operations are known to be non-empty. The month moves
        // only when something was actually added.
        if (added > 0) {
            // Se placer sur le mois de l'opération importée la plus récente, puis synchroniser.
            val latest = pending.operations.maxOf { it.date }
            month.value = YearMonth.from(latest)
            requestSync()
        }
        val notice = if (added > 0) MomoNotice(
            NoticeKind.SUCCESS,
            "$added opération(s) importée(s).",
            "Tu les retrouves dans la liste du mois concerné."
        ) else MomoNotice(NoticeKind.INFO, "Rien de nouveau : tout était déjà importé.")
        // Resets the preview while keeping the balance and the chosen period.
        momoImport.value = MomoImportState(
            balance = momoBalance.value,
            periodDays = pending.periodDays,
            notice = notice
        )
    }

    // ---- Synchronisation ----
    fun requestSync() {
        // No sync is scheduled until the connection is configured.
        if (app.settings.isConfigured()) app.scheduler.requestSync()
    }

    /** Synchro immédiate à l'affichage de l'app. */
    fun onAppOpened() {
        // A delay of 0 asks the scheduler to sync immediately rather than at its default delay.
        if (app.settings.isConfigured()) app.scheduler.requestSync(0L)
    }

    /** Synchro demandée à la main. */
    fun syncNow() = onAppOpened()

    // ---- Connexion GitHub ----
    fun settingsSnapshot() = SettingsSnapshot(app.settings.repo(), app.settings.path(), app.settings.hasToken())

    /** Valide et enregistre les réglages. Retourne null si OK, sinon le message d'erreur. */
    fun saveSettings(repoName: String, path: String, token: String?): String? {
        // Only the trimmed name is checked: exactly one slash between two non-empty parts made of
        // letters, digits, '_', '.' or '-'.
        if (!repoName.trim().matches(Regex("^[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$")))
            return "Le dépôt doit être de la forme proprietaire/nom"
        if (path.isBlank()) return "Le nom du fichier est vide"
        // A blank token is accepted only when one is already stored.
        if (token.isNullOrBlank() && !app.settings.hasToken()) return "Saisis un jeton d'accès"
        app.settings.save(repoName, path, token)
        configured.value = app.settings.isConfigured()
        // Clears the recorded error so the status no longer reflects the old settings.
        repo.recordError(null)
        requestSync()
        return null
    }

    /** Teste la connexion en lecture seule. Retourne un message prêt à afficher. */
    suspend fun testConnection(repoName: String, path: String, tokenInput: String?): String =
        withContext(Dispatchers.IO) {
            // A blank input falls back to the stored token. With neither, the test stops before
            // any network call.
            val token = tokenInput.orEmpty().trim().ifBlank { app.settings.token() }
                ?: return@withContext "Saisis d'abord un jeton d'accès."
            try {
                // Built exactly as the sync builds it: encrypted when encryption is enabled, and
                // refused when it is enabled without a stored passphrase.
                val store: RemoteStore = buildRemote(app.settings, SyncConfig(repoName.trim(), path.trim(), token))
                val remote = store.read()
                if (remote == null) {
                    "Connexion réussie. Le fichier n'existe pas encore : il sera créé à la première synchro."
                } else {
                    // A decoding failure is still reported as a successful connection, with the
                    // reason attached.
                    try {
                        DocumentCodec.decode(remote.content)
                        "Connexion réussie : fichier trouvé et valide."
                    } catch (e: Exception) {
                        "Connexion réussie, mais le fichier existant n'est pas valide : ${e.message}"
                    }
                }
            } catch (e: RemoteException) {
                // RemoteException and IllegalArgumentException become messages; other exceptions
                // propagate out of the suspend call.
                e.message ?: "Échec de la connexion."
            } catch (e: IllegalArgumentException) {
                e.message ?: "Réglages invalides."
            }
        }
}
