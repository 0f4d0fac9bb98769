package fr.dorsaza.core

/** Le bilan des prêts et emprunts du document. */
data class LoanPositions(
    val toRecover: Long,
    val toRepay: Long,
    val people: List<PersonBalance>,
)
