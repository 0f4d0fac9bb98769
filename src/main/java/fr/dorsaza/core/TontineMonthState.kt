/*
 * Possible states of one month in a tontine contribution grid.
 */
package fr.dorsaza.core

enum class TontineMonthState {
    PAID,
    PARTIAL,
    DUE,
    OVERDUE,
    FUTURE,
}
