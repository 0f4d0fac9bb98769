/*
 * Six Long sums covering the borrowed and lent sides, all defaulting to zero.
 */
package fr.dorsaza.core

data class DebtTotals(
    val totalBorrowed: Long = 0,
    val totalRepaid: Long = 0,
    val remainingToRepay: Long = 0,
    val totalLent: Long = 0,
    val totalRecovered: Long = 0,
    val remainingToRecover: Long = 0,
)
