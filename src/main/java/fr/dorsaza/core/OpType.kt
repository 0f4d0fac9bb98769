package fr.dorsaza.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Types d'opérations financières.
 *
 * [cashSign]  : +1 (encaissement), 0 (neutre : transfert), -1 (décaissement).
 * [isLoan]    : prêt/remboursement.
 * [isSaving]  : mouvement d'épargne (versement/retrait).
 */
@Serializable
enum class OpType(
    val cashSign: Int,
    val isLoan: Boolean,
    val isSaving: Boolean = false,
) {
    /**
     * The SerialName strings are what kotlinx.serialization writes and reads, so changing one
     * stops earlier encoded values from decoding; renaming the Kotlin constant alone does not.
     */
    @SerialName("expense")        EXPENSE(cashSign = -1, isLoan = false),
    @SerialName("income")         INCOME(cashSign = 1, isLoan = false),
    @SerialName("loan_out")       LOAN_OUT(cashSign = -1, isLoan = true),
    @SerialName("loan_in")        LOAN_IN(cashSign = 1, isLoan = true),
    /**
     * REPAYMENT_IN carries the opposite sign of LOAN_OUT, and REPAYMENT_OUT that of LOAN_IN.
     */
    @SerialName("repayment_in")   REPAYMENT_IN(cashSign = 1, isLoan = true),
    @SerialName("repayment_out")  REPAYMENT_OUT(cashSign = -1, isLoan = true),
    @SerialName("transfer")       TRANSFER(cashSign = 0, isLoan = false),
    /** Versement d'épargne : sort du cash courant (cashSign -1). */
    @SerialName("contribution")   CONTRIBUTION(cashSign = -1, isLoan = false, isSaving = true),
    /** Retrait d'épargne : rentre en cash courant (cashSign +1). */
    @SerialName("payout")         PAYOUT(cashSign = 1, isLoan = false, isSaving = true);
}
