package fr.dorsaza.core

import java.time.YearMonth

/** Totaux (revenus, dépenses) d'un mois. */
data class MonthTotals(val month: YearMonth, val income: Long, val expense: Long)
