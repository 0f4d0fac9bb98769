/*
 * Checks FinanceRepository's recording rules with an in-memory LocalStore, a clock stopped at one
 * instant and ids handed out as id-0, id-1 and so on. One test deletes an operation and then
 * revives it by updating it with its old value. The other trims, rejects, tombstones and then
 * revives by rename a category that an operation still points to.
 */
package fr.dorsaza.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.LocalDate

/** The repository rules under recording: tombstones and their revival, categories. */
class RecordRulesTest {
    private val stalled = Instant.parse("2024-03-05T10:00:00Z")
    private var n = 0
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty store and the
     * id counter at zero.
     */
    private val repo = FinanceRepository(object : LocalStore {
        var saved: StoredState? = null
        override fun load() = saved
        override fun save(state: StoredState) { saved = state }
    }, clock = { stalled }, newId = { "id-${n++}" })

    private val doc get() = repo.state().document

    @Test fun deletionIsATombstoneThatARestoreRevivesWithANewerStamp() {
        val op = repo.addOperation(OpType.EXPENSE, 500, LocalDate.of(2024, 3, 5), " Pain ", "cat-alimentation", "")
        assertEquals("Pain", op.label)
        repo.deleteOperation(op.id)
        val tomb = doc.operations.single()
        assertTrue(tomb.deleted)
        assertTrue(tomb.updatedAt > op.updatedAt) // the clock stalls, the stamps still grow
        repo.updateOperation(op)
        val back = doc.operations.single()
        // Only the stamp may differ: label, amount, date and category come back as they were
        // before the deletion.
        assertEquals(op, back.copy(updatedAt = op.updatedAt))
        assertTrue(back.updatedAt > tomb.updatedAt)
        assertThrows(IllegalArgumentException::class.java) { repo.updateOperation(op.copy(amount = 0)) }
    }

    @Test fun categoriesAreNamedTrimmedAndTombstoned() {
        assertThrows(IllegalArgumentException::class.java) { repo.addCategory("  ") }
        val zoo = repo.addCategory(" Zoo ")
        assertEquals("Zoo", zoo.name)
        assertThrows(IllegalArgumentException::class.java) { repo.renameCategory(zoo.id, " ") }
        repo.addOperation(OpType.EXPENSE, 500, LocalDate.of(2024, 3, 5), "", zoo.id, "")
        repo.deleteCategory(zoo.id)
        // The operation keeps its category, shown as deleted.
        assertEquals(zoo.id, doc.operations.single().categoryId)
        assertEquals("Zoo (supprimée)", categoryDisplayName(doc.categories, zoo.id))
        repo.renameCategory(zoo.id, "Zèbres") // a rename brings it back
        val renamed = doc.categories.single { it.id == zoo.id }
        assertFalse(renamed.deleted)
        assertEquals("Zèbres", renamed.name)
    }
}
