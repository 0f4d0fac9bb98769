/*
 * Bundles a month with its summary, loan positions, categories, sync state and last error,
 * document, balances, debt ledger and tontine statuses into one read-only value.
 */
package fr.dorsaza.app

import fr.dorsaza.core.AccountBalance
import fr.dorsaza.core.Category
import fr.dorsaza.core.DebtLedger
import fr.dorsaza.core.Document
import fr.dorsaza.core.LoanPositions
import fr.dorsaza.core.MomoBalance
import fr.dorsaza.core.MonthSummary
import fr.dorsaza.core.SyncStatus
import fr.dorsaza.core.TontineStatus
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

/**
 * As a data class it compares by field values and is changed only through copy; lastSyncAt,
 * lastError and momoBalance are the only fields that may be null.
 */
data class UiState(
    val month: YearMonth,
    val summary: MonthSummary,
    val loans: LoanPositions,
    val categories: List<Category>,
    val allCategories: List<Category>,
    val status: SyncStatus,
    val syncConfigured: Boolean,
    val lastSyncAt: Instant?,
    val lastError: String?,
    val momoBalance: MomoBalance?,
    val document: Document,
    val today: LocalDate,
    val accounts: List<AccountBalance>,
    val totalBalance: Long,
    val ledger: DebtLedger,
    val tontines: List<TontineStatus>,
)
