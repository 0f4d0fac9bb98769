package fr.dorsaza.app

import fr.dorsaza.core.MomoChoice
import fr.dorsaza.core.OpType

/** Le titre affiché d'une rangée selon son type. */
fun OpType.title(): String = when (this) {
    // The when has no else, so a new OpType constant will not compile until it is given a title
    // here.
    OpType.EXPENSE -> "Dépense"
    OpType.INCOME -> "Revenu"
    OpType.LOAN_OUT -> "J'ai prêté"
    OpType.LOAN_IN -> "J'ai emprunté"
    OpType.REPAYMENT_IN -> "Remboursement reçu"
    OpType.REPAYMENT_OUT -> "J'ai remboursé"
    OpType.TRANSFER -> "Virement"
    OpType.CONTRIBUTION -> "Cotisation"
    OpType.PAYOUT -> "Cagnotte reçue"
}

/** La question posée au moment de choisir la personne, selon le type. */
fun OpType.personQuestion(): String = when (this) {
    // Only loan and repayment types get a specific question; every other type falls back to
    // "Personne".
    OpType.LOAN_OUT -> "À qui as-tu prêté ?"
    OpType.LOAN_IN -> "Qui t'a prêté ?"
    OpType.REPAYMENT_IN -> "Qui t'a remboursé ?"
    OpType.REPAYMENT_OUT -> "À qui as-tu remboursé ?"
    else -> "Personne"
}

/** Le titre d'un choix proposé à l'import des SMS. */
fun MomoChoice.title(): String = when (this) {
    MomoChoice.INCOME -> "Revenu"
    MomoChoice.EXPENSE -> "Dépense"
    MomoChoice.LOAN_OUT -> "J'ai prêté"
    MomoChoice.LOAN_IN -> "J'ai emprunté"
    MomoChoice.REPAYMENT_IN -> "Remboursement reçu"
    MomoChoice.REPAYMENT_OUT -> "J'ai remboursé"
    MomoChoice.IGNORE -> "Ignorer"
}
