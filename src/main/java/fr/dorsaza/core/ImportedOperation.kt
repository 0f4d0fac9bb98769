package fr.dorsaza.core

import java.time.LocalDate

/** Une opération importée ; sans compte précisé, elle est rattachée au compte mobile money. */
data class ImportedOperation(
    val id: String,
    val type: OpType,
    val amount: Long,
    val date: LocalDate,
    val label: String,
    val categoryId: String?,
    val note: String,
    val person: String,
    val accountId: String? = ACCOUNT_MOMO,
)
