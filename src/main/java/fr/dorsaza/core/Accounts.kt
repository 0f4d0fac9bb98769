package fr.dorsaza.core

/** Compte réel d'une opération — rétrocompatible : null = espèces. */
fun effectiveAccountId(op: Operation): String = op.accountId ?: ACCOUNT_CASH

/**
 * Effet d'une opération sur un compte (centimes). Un transfert retire le
 * montant du compte source et l'ajoute au compte destination, sans changer
 * le total ; les autres opérations appliquent leur signe de cash.
 */
fun cashEffectOn(op: Operation, accountId: String): Long =
    if (op.type == OpType.TRANSFER) {
        (if (op.toAccountId == accountId) op.amount else 0) -
            (if (effectiveAccountId(op) == accountId) op.amount else 0)
    } else if (effectiveAccountId(op) == accountId) {
        // Only transfers use toAccountId; any other operation changes only its own account.
        op.type.cashSign * op.amount
    } else 0

/** Solde d'UN compte (centimes). Ne compte QUE depuis [Account.openingDate]. */
fun accountBalance(document: Document, account: Account): Long =
    account.openingBalance +
        document.operations
            .filter { !it.deleted && !it.date.isBefore(account.openingDate) }
            .sumOf { cashEffectOn(it, account.id) }

/**
 * Deleted accounts are dropped here, so their balances also leave totalBalance. Order: acc-cash,
 * then acc-momo, then the rest by lowercase name.
 */
fun accountBalances(document: Document): List<AccountBalance> =
    document.accounts.filter { !it.deleted }
        .sortedWith(compareBy({ when (it.id) { ACCOUNT_CASH -> 0; ACCOUNT_MOMO -> 1; else -> 2 } }, { it.name.lowercase() }))
        .map { AccountBalance(it, accountBalance(document, it)) }

/** Patrimoine total = somme de tous les comptes (transferts neutres). */
fun totalBalance(document: Document): Long = accountBalances(document).sumOf { it.balance }
