package fr.dorsaza.core

import java.time.YearMonth

/** État d'un mois de la grille de cotisations d'une tontine. */
data class TontineMonth(val month: YearMonth, val state: TontineMonthState, val paid: Long, val isTurn: Boolean)
