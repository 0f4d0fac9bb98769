package fr.dorsaza.core

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization has no built-in java.time serializers, hence the custom ones. Properties
 * with defaults may be missing when decoding, but id, type, amount, date, label and updatedAt are
 * required.
 */
@Serializable
data class Operation(
    val id: String,
    val type: OpType,
    val amount: Long,
    @Serializable(with = LocalDateSerializer::class) val date: LocalDate,
    val label: String,
    val categoryId: String? = null,
    /** Texte précisant le libellé. */
    val note: String = "",
    /** Contrepartie de l'opération. */
    val person: String = "",
    /** Compte concerné par l'opération. */
    val accountId: String? = null,
    /** Compte de destination. */
    val toAccountId: String? = null,
    /** Fonds concerné. */
    val fundId: String? = null,
    /** Mois de rattachement budgétaire. */
    @Serializable(with = YearMonthSerializer::class) val forMonth: YearMonth? = null,
    @Serializable(with = InstantSerializer::class) val updatedAt: Instant,
    val deleted: Boolean = false,
)
