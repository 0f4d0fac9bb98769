/*
 * Drives MainActivity under Robolectric through Compose semantics to record, edit, delete and
 * browse operations, then checks the outcome in the repository's document rather than only on
 * screen. A second group calls MainViewModel directly to check automatic labels, the month shown
 * after a save, refused transfers and undo. Helpers seed operations straight through
 * app.repository and save the mode through AppPrefs before launchMain, so the activity reads them
 * when it starts. `ops` re-reads repository state on every access and keeps soft-deleted
 * operations, while `live()` drops them.
 */
package fr.dorsaza.app

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import fr.dorsaza.app.ui.title
import fr.dorsaza.core.ACCOUNT_CASH
import fr.dorsaza.core.ACCOUNT_MOMO
import fr.dorsaza.core.FundKind
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Recording operations from MainActivity: quick add, the editor, the new-operation sheet, delete with undo, the
 * history and the categories; then the rules they rest on, through MainViewModel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RecordTest {
    /**
     * The lower order makes FreshApp the outer rule, so its setup runs before the empty compose
     * rule, which then attaches to whatever activity launchMain starts.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * Read once per test instance, so seeded operations and the dates in assertions share one
     * value.
     */
    private val today = LocalDate.now()
    /**
     * A getter, so each read returns the current document; deleted operations stay in this list
     * with deleted = true.
     */
    private val ops get() = app.repository.state().document.operations
    private fun live() = ops.filter { !it.deleted }

    private fun text(s: String) = rule.onNodeWithText(s)
    private fun click(s: String) = text(s).performClick()
    /**
     * Scrolls the node into view first, for targets below the first screen.
     */
    private fun scrollClick(s: String) = text(s).performScrollTo().performClick()
    /**
     * Requiring a selectable node tells a type chip apart from a button or title with the same
     * words, such as the quick-add "Revenu" button.
     */
    private fun chip(s: String) = rule.onNode(hasText(s) and isSelectable())

    /**
     * Must run before launchMain so the activity starts in this mode.
     */
    private fun complet() = AppPrefs(app).saveMode(Mode.COMPLET)

    /**
     * Bypasses the UI: no category, an empty note and the cash account; the returned Operation is
     * compared against later reads.
     */
    private fun seed(type: OpType, amount: Long, label: String, date: LocalDate = today): Operation =
        app.repository.addOperation(type, amount, date, label, categoryId = null, note = "", accountId = ACCOUNT_CASH)

    @Test fun quickAdd() {
        launchMain()
        text("Dépense").performClick()
        click("000")
        text("Ajouter").assertIsNotEnabled() // "000" on an empty amount stays empty
        // The keypad appends digits: "5" then "000" gives 5000, the amount asserted below.
        click("5"); click("000")
        // With no label typed, choosing the Transport category yields both categoryId
        // "cat-transport" and the label "Transport"; "MTN MoMo" selects ACCOUNT_MOMO.
        scrollClick("Transport"); click("MTN MoMo"); click("Ajouter")
        text("Plus d'actions").assertExists()
        // single() fails on zero or several live operations, so this also checks that one tap
        // saved exactly once.
        val op = live().single()
        assertEquals(listOf(OpType.EXPENSE, 5000L, "cat-transport", ACCOUNT_MOMO, "Transport", today),
            listOf(op.type, op.amount, op.categoryId, op.accountId, op.label, op.date))
    }

    @Test fun editorAddsAndEdits() {
        launchMain()
        text("Revenu").performClick()
        click("Autres options")
        text("Ajouter une opération").assertExists()
        chip("Revenu").assertIsSelected() // the type chosen in quick add is kept
        // Several nodes read "Autre"; the first is tapped, after which the "J'ai prêté" chip is
        // the selected type.
        rule.onAllNodesWithText("Autre").onFirst().performClick()
        chip("J'ai prêté").assertIsSelected()
        text("Montant").performTextInput("2500")
        // No label is typed, so the saved label is built from the type and this person: "J'ai
        // prêté · Awa".
        text("À qui as-tu prêté ?").performTextInput("Awa")
        text("Note (facultatif)").performScrollTo().performTextInput("avant la fête")
        scrollClick("MTN MoMo")
        // Date picker: the 15th of the previous month.
        val day = YearMonth.now().minusMonths(1).atDay(15)
        // The date field shows today with the French full month name; tapping it opens the date
        // picker.
        scrollClick(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH).format(today))
        rule.onNodeWithContentDescription("Change to previous month").performClick()
        // The picker's own strings are English, so the day node is found by its US-formatted date;
        // substring matching lets surrounding text on that node still match.
        rule.onNode(hasText(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(day), substring = true)).performClick()
        text("OK").performClick()
        click("Enregistrer")
        val added = live().single()
        assertEquals(listOf(OpType.LOAN_OUT, 2500L, "Awa", "J'ai prêté · Awa", "avant la fête", ACCOUNT_MOMO, day),
            listOf(added.type, added.amount, added.person, added.label, added.note, added.accountId, added.date))

        // The history opens on the month of the saved operation; a tap edits it.
        text("Historique").performClick()
        // The header shows the month of the saved date, not the current month.
        text(YearMonth.from(day).title()).assertExists()
        text("J'ai prêté · Awa").performClick()
        text("Modifier l’opération").assertExists()
        // The amount field is located by its current content "2500".
        text("2500").performTextReplacement("3000")
        click("Enregistrer")
        // Same id, new amount and still one live operation: an edit updates in place rather than
        // adding.
        assertEquals(listOf(added.id to 3000L), live().map { it.id to it.amount })
    }

    @Test fun newOperationSheet() {
        val scenario = launchMain()
        text("Plus d'actions").performClick() // SimpleHome opens the sheet
        text("Nouvelle opération").assertExists()
        click("Importer mes SMS MoMo")
        text("Importer MoMo").assertExists()
        text("Retour").performClick()

        // Changing the mode through the running activity's ViewModel updates the home without a
        // relaunch, bringing up the "Nouvelle opération" button used below.
        scenario.onActivity { ViewModelProvider(it)[MainViewModel::class.java].setMode(Mode.COMPLET) }
        // Kept as one matcher and clicked again for each type tried below.
        val plus = rule.onNodeWithContentDescription("Nouvelle opération", useUnmergedTree = true)
        plus.performClick()
        click("Dépense") // expense and income go to quick add
        text("Autres options").assertExists()
        chip("Dépense").assertIsSelected()
        rule.onNodeWithContentDescription("Retour").performClick()

        plus.performClick()
        click("Cotisation") // the other types open the editor
        chip("Cotisation").assertIsSelected()
        text("Mois couvert").assertExists()
        rule.onNodeWithContentDescription("Fermer").performClick()

        // A transfer to the same account is refused.
        plus.performClick()
        click("Virement")
        text("Montant").performTextInput("1000")
        // Before any account is touched the two default accounts differ, so no error is shown yet.
        text("Choisis deux comptes différents.").assertDoesNotExist()
        rule.onAllNodesWithText("MTN MoMo").onFirst().performClick() // "De" = "Vers"
        text("Choisis deux comptes différents.").assertExists()
        text("Enregistrer").assertIsNotEnabled()
    }

    /** Deletes, sees the snackbar while its time runs (the clock stops), then undoes. */
    private fun deleting(delete: () -> Unit) {
        // Waits for pending work before freezing the clock, so only the deletion runs under manual
        // time.
        rule.waitForIdle()
        // With auto-advance off the snackbar cannot time out before it is checked.
        rule.mainClock.autoAdvance = false
        delete()
        // One second lets the row leave the list while the snackbar is still up.
        rule.mainClock.advanceTimeBy(1_000)
        text("Pain").assertDoesNotExist()
        // Deletion is soft: the operation stays in the document, marked deleted.
        assertTrue(ops.single().deleted)
        text("Opération supprimée").assertExists()
        text("Annuler").performClick()
        // Restores automatic time for the steps that follow in the test.
        rule.mainClock.autoAdvance = true
    }

    @Test fun deleteWithUndo() {
        val bread = seed(OpType.EXPENSE, 1500, "Pain")
        complet()
        launchMain()
        text("Historique").performClick()
        deleting { rule.onNodeWithContentDescription("Supprimer").performClick() } // from the list
        text("Pain").assertExists()
        // Undo brings back the seeded operation field for field; only updatedAt changes, so it is
        // copied over before comparing.
        assertEquals(bread, ops.single().copy(updatedAt = bread.updatedAt))

        // Tapping the row opens the editor, whose delete icon asks for confirmation first.
        text("Pain").performClick() // from the editor, after its confirmation
        rule.onNodeWithContentDescription("Supprimer").performClick()
        text("Supprimer cette opération ?").assertExists()
        // "Supprimer" here is the dialog's button, found by text, while the icon above was found
        // by content description.
        deleting { text("Supprimer").performClick() }
        text("Pain").assertExists()
        assertEquals(listOf(bread.id), live().map { it.id })
    }

    @Test fun history() {
        val previous = YearMonth.now().minusMonths(1)
        seed(OpType.EXPENSE, 1500, "Pain")
        seed(OpType.INCOME, 150_000, "Salaire")
        seed(OpType.EXPENSE, 40_000, "Loyer", previous.atDay(5))
        complet()
        launchMain()
        text("Historique").performClick()
        text(YearMonth.now().title()).assertExists()
        // Only this month is listed: "Loyer", dated the 5th of the previous month, is absent.
        text("Pain").assertExists(); text("Salaire").assertExists(); text("Loyer").assertDoesNotExist()
        scrollClick("Revenus")
        text("Pain").assertDoesNotExist(); text("Salaire").assertExists()
        // The "Revenus" filter stays active across months, so the previous month, holding only an
        // expense, shows the empty-filter message.
        rule.onNodeWithContentDescription("Mois précédent").performClick()
        text(previous.title()).assertExists()
        text("Aucune opération pour ce filtre ce mois-ci.").assertExists()
        scrollClick("Tout")
        text("Loyer").assertExists()

        // The search spans every month and ignores the filter: by amount, then by text.
        val search = text("rechercher — libellé, montant, catégorie, personne")
        search.performTextInput("1500")
        text("Pain").assertExists(); text("Loyer").assertDoesNotExist()
        // Matching ignores case: "loyer" finds "Loyer" even though it belongs to another month
        // than the one shown.
        search.performTextReplacement("loyer")
        text("Loyer").assertExists(); text("Pain").assertDoesNotExist()
        search.performTextReplacement("zzz")
        text("Aucune opération ne correspond à « zzz ».").assertExists()
    }

    // 320dp wide: wider, a text field in a dialog never lets Compose get idle under Robolectric (robolectric#8460).
    @Config(qualifiers = "w320dp-h891dp-xhdpi")
    @Test fun categories() {
        complet()
        launchMain()
        text("Plus").performClick()
        scrollClick("Catégories")
        // The text field is found by its label.
        text("Nouvelle catégorie").performTextInput("Zoo")
        text("Ajouter").performClick()
        text("Zoo").assertExists()
        rule.onAllNodesWithContentDescription("Renommer").onLast().performClick() // sorted by name: last
        // hasSetTextAction picks the editable field in the rename dialog instead of the list row
        // that also reads "Zoo".
        rule.onNode(hasSetTextAction() and hasText("Zoo")).performTextReplacement("Zèbres")
        text("Renommer").performClick()
        text("Zèbres").assertExists()
        // The last delete icon belongs to "Zèbres", which still sorts last by name.
        rule.onAllNodesWithContentDescription("Supprimer").onLast().performClick()
        text("Zèbres").assertDoesNotExist()
        // Deleting a category keeps it in the document with deleted = true.
        val zoo = app.repository.state().document.categories.single { it.name == "Zèbres" }
        assertTrue(zoo.deleted)
    }

    // ---- Rules ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every draft has amount 1000 and the cash account; only a transfer gets ACCOUNT_MOMO as its
     * second account, so it is never same-account.
     */
    private fun draft(type: OpType, label: String = "", date: LocalDate = today, categoryId: String? = null,
                      person: String = "", fundId: String? = null) =
        OperationDraft(type, 1000, date, label, categoryId, "", person, ACCOUNT_CASH,
            if (type == OpType.TRANSFER) ACCOUNT_MOMO else null, fundId, null)

    /**
     * Each draft is saved through the ViewModel and its stored label compared with the expected
     * one: blank or padded labels are trimmed, then an empty label falls back to the category
     * name, the type name, the type plus "· person", or the type plus the fund name.
     */
    @Test fun automaticLabelsAndMonthAfterSave() {
        val vm = MainViewModel(app)
        val fund = app.repository.addFund("Famille", FundKind.TONTINE, 10_000, 5, YearMonth.now(), null, 50_000)
        // Runs queued main-looper work so the fund exists before drafts refer to it.
        idle()
        val cases = listOf(
            draft(OpType.EXPENSE, categoryId = "cat-sante") to "Santé",
            draft(OpType.EXPENSE) to "Dépense",
            draft(OpType.INCOME, label = "   ") to "Revenu",
            draft(OpType.INCOME, label = " Prime ") to "Prime",
            draft(OpType.REPAYMENT_IN, person = " Awa ") to "Remboursement reçu · Awa",
            draft(OpType.TRANSFER) to "Virement",
            draft(OpType.CONTRIBUTION, fundId = fund.id) to "Cotisation Famille",
            draft(OpType.PAYOUT, fundId = fund.id) to "Cagnotte Famille",
            draft(OpType.CONTRIBUTION) to "Cotisation",
        )
        // New ids are unknown beforehand, so each new operation is the one whose id was absent
        // before its save.
        val labels = cases.map { (d, _) ->
            val before = ops.map { it.id }
            // idle() lets the save reach the repository before ops is read.
            vm.saveOperation(null, d); idle()
            ops.single { it.id !in before }.label
        }
        assertEquals(cases.map { it.second }, labels)

        // The month shown follows the saved operation, for an addition as for an edit.
        vm.saveOperation(null, draft(OpType.EXPENSE, date = LocalDate.of(2023, 5, 10))); idle()
        assertEquals(YearMonth.of(2023, 5), vm.ui.value.month)
        // Editing an existing operation moves the shown month too, here to that operation's date.
        vm.saveOperation(ops.first(), draft(OpType.EXPENSE, date = LocalDate.of(2024, 1, 31))); idle()
        assertEquals(YearMonth.of(2024, 1), vm.ui.value.month)
    }

    @Test fun transferToSameAccountRefusedAndUndoRestoresExactOperation() {
        val vm = MainViewModel(app)
        // transfer returns an error message on refusal and null on success.
        assertEquals("Choisis deux comptes différents", vm.transfer(ACCOUNT_CASH, ACCOUNT_CASH, 1000, ""))
        // A refused transfer writes nothing.
        assertTrue(ops.isEmpty())
        assertNull(vm.transfer(ACCOUNT_CASH, ACCOUNT_MOMO, 1000, ""))

        // Two operations on different accounts and dates make an exact restore check meaningful.
        val first = seed(OpType.EXPENSE, 700, "Taxi")
        val second = app.repository.addOperation(OpType.LOAN_IN, 9000, today.minusDays(3), "Prêt", null, "note",
            person = "Awa", accountId = ACCOUNT_MOMO)
        vm.deleteOperation(first)
        vm.deleteOperation(second) // only the last deletion can be undone
        vm.undoDelete()
        val restored = ops.single { it.id == second.id }
        // Every field but updatedAt matches the operation as it was before deletion.
        assertEquals(second, restored.copy(updatedAt = second.updatedAt))
        assertTrue(restored.updatedAt > second.updatedAt) // newer than the tombstone, for the sync
        // The earlier deletion stays in place: only the last one is undone.
        assertTrue(ops.single { it.id == first.id }.deleted)
        // Undo clears the pending deletion, so it cannot be offered twice.
        assertNull(vm.deletedOperation.value)
    }
}
