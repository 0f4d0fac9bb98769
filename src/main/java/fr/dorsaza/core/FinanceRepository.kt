/*
 * Keeps one in-memory StoredState for a finance workspace, loaded from LocalStore at construction,
 * and serves snapshots of it to the UI. Every write, whether through the private mutate helper or
 * one of the sync methods, builds a new StoredState under a single lock, assigns it to current,
 * saves it to the store, and then calls the registered listeners outside the lock. Rows are never
 * removed: edits and deletions bump updatedAt through stampAfter, and deletions set a tombstone
 * flag so that mergeRemote can reconcile with a remote Document. Local edits set dirty, and
 * markSynced clears it only when the pushed document still matches.
 */
package fr.dorsaza.core

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Thread-safe application logic on top of [LocalStore]. Every mutation is persisted immediately
 * and listeners are notified so the UI can refresh.
 */
class FinanceRepository(
    private val store: LocalStore,
    private val clock: () -> Instant = { Instant.now() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    // Guards every read and write of current; the listener list is handled separately.
    private val lock = Any()
    // Copy-on-write, so a listener may add or remove listeners while notifyListeners is iterating,
    // without a ConcurrentModificationException.
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    // Loaded state is normalized before use. When the store returns nothing, a fresh workspace
    // with the default categories is built and saved at once. This initializer runs before the
    // init block, which reads current.
    private var current: StoredState = store.load()?.let {
        it.copy(document = it.document.normalized())
    } ?: StoredState(document = Document(categories = DEFAULT_CATEGORIES).normalized())
        .also { store.save(it) }

    // The emptiness test also counts tombstoned accounts, so a workspace whose accounts were all
    // deleted is not reseeded. The copy keeps the loaded dirty flag as it was.
    init {
        // Seed the default accounts whenever the workspace has none.
        if (current.document.accounts.isEmpty()) {
            current = current.copy(
                document = current.document.copy(accounts = DEFAULT_ACCOUNTS).normalized(),
            )
            store.save(current)
        }
    }

    // Every write in this class assigns a new copy to current, so a snapshot returned here is not
    // altered by later writes made through this repository.
    fun state(): StoredState = synchronized(lock) { current }

    fun status(): SyncStatus = state().syncStatus()

    // Listeners get no arguments; they are expected to call state() to see what changed.
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    // Removal matches by equals, so the same lambda instance that was added must be passed.
    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    // --- Operations --------------------------------------------------------------------------

    /** Dates are taken as given (civil date) — never rebuilt against the device time zone. */
    fun addOperation(
        type: OpType,
        amount: Long,
        date: LocalDate,
        label: String,
        categoryId: String?,
        note: String,
        person: String = "",
        accountId: String? = null,
        fundId: String? = null,
        forMonth: YearMonth? = null,
        toAccountId: String? = null,
    ): Operation {
        // Zero and negative amounts throw IllegalArgumentException before any id is drawn or
        // anything is saved; the message is user-facing text.
        require(amount > 0) { "Le montant doit être positif" }
        // Free-text fields are trimmed, and updatedAt gets a fresh stamp with no predecessor to
        // beat.
        val op = Operation(
            id = newId(),
            type = type,
            amount = amount,
            date = date,
            label = label.trim(),
            categoryId = categoryId,
            note = note.trim(),
            person = person.trim(),
            accountId = accountId,
            toAccountId = toAccountId,
            fundId = fundId,
            forMonth = forMonth,
            updatedAt = stampAfter(null),
        )
        mutate { it.copy(operations = it.operations + op) }
        return op
    }

    // The stored row with the matching id is replaced by edited. Only the trimmed text, a stamp
    // after the stored one, and deleted forced to false differ, so this also revives a tombstoned
    // row. An unknown id changes no row, but the state is still saved as dirty and listeners fire.
    fun updateOperation(edited: Operation) {
        require(edited.amount > 0) { "Le montant doit être positif" }
        mutate { doc ->
            doc.copy(
                operations = doc.operations.map { op ->
                    if (op.id != edited.id) op else edited.copy(
                        label = edited.label.trim(),
                        note = edited.note.trim(),
                        person = edited.person.trim(),
                        updatedAt = stampAfter(op.updatedAt),
                        deleted = false,
                    )
                },
            )
        }
    }

    /** Deletion is a tombstone: it must survive a merge with a device that still has the row. */
    fun deleteOperation(id: String) {
        // The row stays in the list with deleted set to true and a stamp strictly newer than its
        // last one.
        mutate { doc ->
            doc.copy(
                operations = doc.operations.map { op ->
                    if (op.id != id) op else op.copy(
                        updatedAt = stampAfter(op.updatedAt),
                        deleted = true,
                    )
                },
            )
        }
    }

    /**
     * Bulk-add imported operations. Operations whose id already exists are skipped, so
     * re-importing the same data never duplicates. Categories attached to the new operations
     * are created on the fly. Returns the number of operations actually added.
     */
    fun addImported(
        drafts: List<ImportedOperation>,
        categories: List<Pair<String, String>> = emptyList(),
    ): Int = synchronized(lock) {
        val doc = current.document
        // Includes tombstoned ids, so re-importing a deleted operation does not bring it back.
        val existingIds = doc.operations.map { it.id }.toSet()
        // distinctBy keeps the first draft for each id, so repeats inside one batch are also
        // dropped.
        val fresh = drafts.filter { it.id !in existingIds }.distinctBy { it.id }
        // Because synchronized is inline, this return leaves addImported directly: nothing is
        // saved and the trailing notifyListeners is skipped.
        if (fresh.isEmpty()) return 0
        // One shared stamp for every category and operation in this batch.
        val stamp = stampAfter(null)
        val neededCats = fresh.mapNotNull { it.categoryId }.toSet()
        // Categories are created only for ids that some fresh draft references and that are not
        // already present, tombstoned ones included. Pairs for other ids are ignored.
        val newCats = categories
            .filter { (id, _) -> id in neededCats && doc.categories.none { it.id == id } }
            .map { (id, name) -> Category(id = id, name = name, updatedAt = stamp) }
        // Only these fields are carried over; the transfer target, fund and month keep the
        // Operation defaults.
        val ops = fresh.map { d ->
            Operation(
                id = d.id,
                type = d.type,
                amount = d.amount,
                date = d.date,
                label = d.label.trim(),
                categoryId = d.categoryId,
                note = d.note.trim(),
                person = d.person.trim(),
                accountId = d.accountId,
                updatedAt = stamp,
            )
        }
        // Written directly rather than through mutate, so that the early return and the count come
        // out of the same locked block. The result is the same as mutate's: normalized and marked
        // dirty.
        val next = current.copy(
            document = doc.copy(
                categories = doc.categories + newCats,
                operations = doc.operations + ops,
            ).normalized(),
            dirty = true,
        )
        current = next
        store.save(next)
        // Example: drafts with ids a, b, c, c and d, where a and b already exist, leave c, c and
        // d, then c and d after distinctBy, so the count is 2.
        fresh.size
    }.also { notifyListeners() }

    // --- Comptes et virements -------------------------------------------------------------------

    /** Moves [amount] from [fromAccountId] to [toAccountId] as an internal transfer. */
    fun addTransfer(
        fromAccountId: String,
        toAccountId: String,
        amount: Long,
        date: LocalDate,
        note: String = "",
    ): Operation {
        // Transfers to the same account are refused; the positive-amount check is left to
        // addOperation.
        require(fromAccountId != toAccountId) { "Choisis deux comptes différents" }
        // Stored as a single TRANSFER row, with the source in accountId and the target in
        // toAccountId.
        return addOperation(
            type = OpType.TRANSFER,
            amount = amount,
            date = date,
            label = "Virement",
            categoryId = null,
            note = note,
            accountId = fromAccountId,
            toAccountId = toAccountId,
        )
    }

    // --- Comptes ---------------------------------------------------------------------------

    /** The opening balance is anchored to today. */
    fun addAccount(name: String, kind: AccountKind = AccountKind.OTHER, openingBalance: Long = 0): Account {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Le nom du compte est vide" }
        // openingDate comes from today() in the device time zone, unlike operation dates, which
        // are stored exactly as passed in.
        val account = Account(
            id = newId(),
            name = trimmed,
            kind = kind,
            openingBalance = openingBalance,
            openingDate = today(),
            updatedAt = stampAfter(null),
        )
        mutate { it.copy(accounts = it.accounts + account) }
        return account
    }

    // Renaming also clears deleted, so it revives a tombstoned account.
    fun renameAccount(id: String, name: String) {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Le nom du compte est vide" }
        mutate { doc ->
            doc.copy(accounts = doc.accounts.map { a ->
                if (a.id != id) a else a.copy(name = trimmed, updatedAt = stampAfter(a.updatedAt), deleted = false)
            })
        }
    }

    fun deleteAccount(id: String) {
        mutate { doc ->
            doc.copy(accounts = doc.accounts.map { a ->
                if (a.id != id) a else a.copy(updatedAt = stampAfter(a.updatedAt), deleted = true)
            })
        }
    }

    /**
     * Adjust an account to an observed balance: the opening balance is recomputed as of today
     * so that, with the operations dated today or later, it reaches [actual].
     */
    fun setAccountBalance(id: String, actual: Long) {
        // today is computed once, outside the lock, so the filter and the new openingDate use the
        // same day.
        val today = today()
        // Sums, through cashEffectOn for this account, every live operation dated today or later,
        // future-dated ones included. Example: actual 1000 and since 200 give an opening balance
        // of 800 dated today.
        mutate { doc ->
            val since = doc.operations
                .filter { !it.deleted && !it.date.isBefore(today) }
                .sumOf { cashEffectOn(it, id) }
            // Unlike renameAccount, this leaves the deleted flag as it is.
            doc.copy(accounts = doc.accounts.map { a ->
                if (a.id != id) a else a.copy(
                    openingBalance = actual - since,
                    openingDate = today,
                    updatedAt = stampAfter(a.updatedAt),
                )
            })
        }
    }

    // --- Épargne partagée ---------------------------------------------------------------------

    fun addFund(
        name: String,
        kind: FundKind,
        contribution: Long,
        members: Int,
        startMonth: YearMonth,
        turnMonth: YearMonth?,
        pot: Long,
    ): Fund {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Le nom est vide" }
        // members must be at least 1, while a contribution or pot of zero is accepted.
        require(members > 0 && contribution >= 0 && pot >= 0) { "Valeurs invalides" }
        val fund = Fund(
            id = newId(),
            name = trimmed,
            kind = kind,
            contribution = contribution,
            members = members,
            startMonth = startMonth,
            turnMonth = turnMonth,
            pot = pot,
            updatedAt = stampAfter(null),
        )
        mutate { it.copy(funds = it.funds + fund) }
        return fund
    }

    // Applies the same numeric checks as addFund. The matching row is replaced by edited, with a
    // trimmed name, a newer stamp and deleted cleared.
    fun updateFund(edited: Fund) {
        require(edited.members > 0 && edited.contribution >= 0 && edited.pot >= 0) { "Valeurs invalides" }
        mutate { doc ->
            doc.copy(funds = doc.funds.map { f ->
                if (f.id != edited.id) f else edited.copy(
                    name = edited.name.trim(),
                    updatedAt = stampAfter(f.updatedAt),
                    deleted = false,
                )
            })
        }
    }

    fun deleteFund(id: String) {
        mutate { doc ->
            doc.copy(funds = doc.funds.map { f ->
                if (f.id != id) f else f.copy(updatedAt = stampAfter(f.updatedAt), deleted = true)
            })
        }
    }

    /** One monthly contribution payment, linked to its [forMonth] period. */
    fun addContribution(fundId: String, forMonth: YearMonth, amount: Long, date: LocalDate, accountId: String?): Operation {
        // The fund is read from a snapshot only to build the label. Tombstoned funds match too,
        // and an unknown id falls back to the generic name while still recording fundId.
        val fund = state().document.funds.firstOrNull { it.id == fundId }
        return addOperation(
            type = OpType.CONTRIBUTION,
            amount = amount,
            date = date,
            label = "Cotisation ${fund?.name ?: "Épargne"}",
            categoryId = null,
            note = "",
            accountId = accountId,
            fundId = fundId,
            forMonth = forMonth,
        )
    }

    fun addPayout(fundId: String, amount: Long, date: LocalDate, accountId: String?): Operation {
        // Same label lookup as addContribution; a payout is stored without forMonth.
        val fund = state().document.funds.firstOrNull { it.id == fundId }
        return addOperation(
            type = OpType.PAYOUT,
            amount = amount,
            date = date,
            label = "Cagnotte ${fund?.name ?: "Épargne"}",
            categoryId = null,
            note = "",
            accountId = accountId,
            fundId = fundId,
        )
    }

    // --- Categories --------------------------------------------------------------------------

    fun addCategory(name: String): Category {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Le nom de la catégorie est vide" }
        val category = Category(id = newId(), name = trimmed, updatedAt = stampAfter(null))
        mutate { it.copy(categories = it.categories + category) }
        return category
    }

    // Like the other renames, this clears deleted and so revives a tombstoned category.
    fun renameCategory(id: String, name: String) {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Le nom de la catégorie est vide" }
        mutate { doc ->
            doc.copy(
                categories = doc.categories.map { cat ->
                    if (cat.id != id) cat else cat.copy(
                        name = trimmed,
                        updatedAt = stampAfter(cat.updatedAt),
                        deleted = false,
                    )
                },
            )
        }
    }

    /** Tombstones the category; operations referencing it keep the id. */
    fun deleteCategory(id: String) {
        mutate { doc ->
            doc.copy(
                categories = doc.categories.map { cat ->
                    if (cat.id != id) cat else cat.copy(
                        updatedAt = stampAfter(cat.updatedAt),
                        deleted = true,
                    )
                },
            )
        }
    }

    // --- Sync plumbing -----------------------------------------------------------------------

    /**
     * Merge a document fetched from the remote and persist it **without** marking the state
     * dirty. Returns the merged document.
     */
    fun mergeRemote(remote: Document): Document = synchronized(lock) {
        // merge receives the local document first and the remote one second; how conflicts are
        // resolved is left to merge.
        val merged = merge(current.document, remote)
        // Only the document is replaced: dirty, lastSyncAt and lastError keep their current
        // values.
        val next = current.copy(document = merged)
        current = next
        store.save(next)
        merged
    }.also { notifyListeners() }

    /**
     * Record a successful push of [pushed]. Marks the local state clean **only if** the document
     * has not changed since the push (a concurrent local edit keeps it dirty).
     */
    fun markSynced(pushed: Document, at: Instant) {
        synchronized(lock) {
            // Normalizing the pushed copy puts it in the same form in which current is always
            // stored. If an edit was made after the push snapshot was taken, the two differ and
            // dirty stays true.
            val stillClean = current.document == pushed.normalized()
            // lastSyncAt is set and the error cleared even when the state stays dirty.
            val next = current.copy(
                dirty = !stillClean,
                lastSyncAt = at,
                lastError = null,
            )
            current = next
            store.save(next)
        }
        notifyListeners()
    }

    fun recordError(message: String?) {
        synchronized(lock) {
            // Only lastError changes, and a null message clears it; dirty and the document are
            // left alone.
            val next = current.copy(lastError = message)
            current = next
            store.save(next)
        }
        notifyListeners()
    }

    // --- Internals ---------------------------------------------------------------------------

    private fun mutate(change: (Document) -> Document) {
        synchronized(lock) {
            // The result of change is normalized before it is stored. Every mutation marks the
            // state dirty, even when change returns an equal document.
            val next = current.copy(document = change(current.document).normalized(), dirty = true)
            current = next
            // Saving inside the lock keeps store writes in the same order as the state swaps.
            store.save(next)
        }
        // Listeners run after the lock is released, on the calling thread, so a slow callback does
        // not hold back other threads waiting on the lock.
        notifyListeners()
    }

    /** Truncated to milliseconds, and always strictly after [previous] when one is given. */
    private fun stampAfter(previous: Instant?): Instant {
        val now = clock().truncatedTo(ChronoUnit.MILLIS)
        // Example: with previous at 12:00:00.500, a clock reading of 12:00:00.500 or earlier (same
        // millisecond, or the clock moved back) gives 12:00:00.501, while a later reading is used
        // as is.
        return if (previous != null && !now.isAfter(previous)) previous.plusMillis(1) else now
    }

    // Listeners are called in registration order. An exception from one stops the rest and reaches
    // the caller after the new state has already been saved.
    private fun notifyListeners() = listeners.forEach { it() }

    /** Today on the device calendar, for operations the user enters "now". */
    private fun today(): LocalDate = clock().atZone(ZoneId.systemDefault()).toLocalDate()
}
