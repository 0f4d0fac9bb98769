package fr.dorsaza.app

import fr.dorsaza.core.OpType
import java.time.LocalDate
import java.time.YearMonth

/** Une opération en cours de saisie, avant son enregistrement par [MainViewModel.saveOperation]. */
data class OperationDraft(
    val type: OpType,
    val amount: Long,
    val date: LocalDate,
    val label: String,
    val categoryId: String?,
    val note: String,
    val person: String,
    val accountId: String?,
    val toAccountId: String?,
    val fundId: String?,
    val forMonth: YearMonth?,
)
