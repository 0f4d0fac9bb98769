/*
 * Provides the seed categories and accounts plus a sync status derived from the stored sync
 * metadata.
 */
package fr.dorsaza.core

import java.time.Instant

/** Comptes créés d'office. */
const val ACCOUNT_CASH = "acc-cash"
const val ACCOUNT_MOMO = "acc-momo"

/**
 * Each id is prefixed, for example "sante" becomes "cat-sante"; every default carries
 * Instant.EPOCH as its update time.
 */
val DEFAULT_CATEGORIES = listOf(
    "alimentation" to "Alimentation",
    "logement" to "Logement",
    "transport" to "Transport",
    "loisirs" to "Loisirs",
    "sante" to "Santé",
    "vetements" to "Vêtements",
    "factures" to "Factures",
    "revenus" to "Revenus",
    "autre" to "Autre",
).map { (cid, name) -> Category("cat-$cid", name, Instant.EPOCH) }

val DEFAULT_ACCOUNTS = listOf(
    Account(ACCOUNT_CASH, "Espèces", AccountKind.CASH, updatedAt = Instant.EPOCH),
    Account(ACCOUNT_MOMO, "MTN MoMo", AccountKind.MOMO, updatedAt = Instant.EPOCH),
)

fun StoredState.syncStatus(): SyncStatus = when {
    // An error wins over everything, even when dirty is false.
    lastError != null -> SyncStatus.ERROR
    // SYNCED requires no pending change and at least one completed sync, so a clean state that has
    // never synced stays PENDING.
    !dirty && lastSyncAt != null -> SyncStatus.SYNCED
    else -> SyncStatus.PENDING
}
