/*
 * Pairs an account with its balance in cents, computed by accountBalance.
 */
package fr.dorsaza.core

data class AccountBalance(
    val account: Account,
    val balance: Long,
)
