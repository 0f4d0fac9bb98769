package fr.dorsaza.core

import kotlinx.serialization.Serializable

@Serializable
data class Document(
    val version: Int = DOCUMENT_VERSION,
    val currency: String = DEFAULT_CURRENCY,
    val categories: List<Category> = emptyList(),
    val operations: List<Operation> = emptyList(),
    // Valeur par défaut : les documents sans ce champ se chargent tels quels
    val accounts: List<Account> = emptyList(),
    // Valeur par défaut : les documents sans ce champ se chargent tels quels
    val funds: List<Fund> = emptyList()
) {
    /**
     * Sorting every list by id makes documents with the same content equal and serialize alike,
     * whatever the list order.
     */
    fun normalized(): Document = copy(
        categories = categories.sortedBy(Category::id),
        operations = operations.sortedBy(Operation::id),
        accounts = accounts.sortedBy(Account::id),
        funds = funds.sortedBy(Fund::id)
    )
}
