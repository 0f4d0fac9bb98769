package fr.dorsaza.core

import java.time.Instant
import java.time.YearMonth
import kotlinx.serialization.Serializable

/**
 * Amounts are Long cents. Fields with defaults may be absent from stored JSON and decode to those
 * defaults; YearMonth and Instant use the named serializers because kotlinx.serialization has none
 * built in.
 */
@Serializable
data class Fund(
    val id: String,
    val name: String,
    // Type de cagnotte : tournante (debout/assis) ou objectif d'épargne.
    val kind: FundKind = FundKind.TONTINE,
    // Cotisation attendue par tour : montant d'UNE part, en centimes (≥ 0).
    // Le total appelé par mois = contribution × parts détenues du lot.
    val contribution: Long,
    // Nombre total de parts dans la cagnotte.
    val members: Int = 1,
    // Premier mois théorique attendu (inclusif).
    @Serializable(with = YearMonthSerializer::class)
    val startMonth: YearMonth,
    // Mois de réception du lot. null = assis (tu n'encaisses pas).
    @Serializable(with = YearMonthSerializer::class)
    val turnMonth: YearMonth? = null,
    // Montant reçu lors du tour (centimes).
    val pot: Long = 0L,
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    // Champ d'état : soft delete.
    val deleted: Boolean = false,
)
