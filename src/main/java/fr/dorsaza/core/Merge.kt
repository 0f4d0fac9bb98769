package fr.dorsaza.core

import java.time.Instant

/**
 * Fusion de deux documents par enregistrement, « last-writer-wins » : l'enregistrement le mieux
 * classé (d'abord le plus récent selon updatedAt) gagne.
 */
fun merge(a: Document, b: Document): Document = Document(
    version = DOCUMENT_VERSION,
    currency = minOf(a.currency, b.currency),
    categories = mergeById(a.categories + b.categories, Category::id, Category::updatedAt, Category::deleted),
    operations = mergeById(a.operations + b.operations, Operation::id, Operation::updatedAt, Operation::deleted),
    accounts = mergeById(a.accounts + b.accounts, Account::id, Account::updatedAt, Account::deleted),
    funds = mergeById(a.funds + b.funds, Fund::id, Fund::updatedAt, Fund::deleted),
).normalized()

/** Clé de conflit : updatedAt, puis suppression, puis texte de l'enregistrement. */
private fun <T> rank(updatedAt: (T) -> Instant, deleted: (T) -> Boolean, t: T): Rank =
    Rank(updatedAt(t), deleted(t), t.toString())

private fun <T : Any> mergeById(
    items: List<T>,
    id: (T) -> String,
    updatedAt: (T) -> Instant,
    deleted: (T) -> Boolean,
): List<T> {
    val best = HashMap<String, T>()
    for (item in items) {
        val current = best[id(item)]
        // Only a strictly higher rank replaces the kept item. Ties fall through updatedAt, then
        // deletion, then text, so the winner doesn't depend on which document came first.
        if (current == null || rank(updatedAt, deleted, item) > rank(updatedAt, deleted, current)) {
            best[id(item)] = item
        }
    }
    // Values come out of the HashMap in no defined order.
    return best.values.toList()
}
