package fr.dorsaza.core

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * Où est détenu l'argent ? Une opération porte un accountId ; le SOLDE d'un
 * compte = openingBalance + somme des effets de cash des opérations sur ce
 * compte. Total = somme de tous les comptes (les transferts s'annulent dedans).
 *
 * Invariant clé : une opération SANS accountId compte comme "acc-cash" — les
 * données d'avant la fonctionnalité restent totalement correctes, sans
 * migration.
 */
@Serializable
data class Account(
    val id: String,
    val name: String,
    val kind: AccountKind = AccountKind.OTHER,
    /** Solde à la création (centimes). 0 si le compte part de vide. */
    val openingBalance: Long = 0,
    /**
     * Seules les opérations à compter du [openingDate] s'ajoutent à
     * [openingBalance]. Les opérations ANTÉRIEURES sont déjà dans ce solde —
     * les compter les compterait deux fois. Date par défaut passée = rien
     * n'est écarté.
     */
    @Serializable(with = LocalDateSerializer::class) val openingDate: LocalDate = LocalDate.of(1970, 1, 1),
    @Serializable(with = InstantSerializer::class) val updatedAt: Instant,
    val deleted: Boolean = false,
)
