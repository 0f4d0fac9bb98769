package fr.dorsaza.core

/** Bilan d'une année : le total de l'année et ses douze mois, janvier en premier. */
data class YearReport(
    val year: Int,
    val total: PeriodReport,
    val months: List<MonthTotals>,
)
