package fr.dorsaza.core

/** Relevé des mouvements liés à une personne, avec avancement et reste dû. */
data class PersonLedger(
    val name: String,
    val direction: DebtDirection,
    val principal: Long,
    val settled: Long,
    val remaining: Long,
    val movements: List<Operation>,
) {
    /** Pourcentage remboursé, borné à 100. */
    val progressPercent: Int
        get() = if (principal <= 0) 0 else minOf(100, Math.round(settled * 100.0 / principal).toInt())
}
