package fr.dorsaza.core

/**
 * Catégorie qu'on applique à tous les paiements d'une même personne / marchand.
 */
enum class MomoChoice { INCOME, EXPENSE, LOAN_OUT, LOAN_IN, REPAYMENT_IN, REPAYMENT_OUT, IGNORE }
