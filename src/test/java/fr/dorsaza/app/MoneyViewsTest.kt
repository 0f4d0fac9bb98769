/*
 * Walks the money screens from MainActivity on a 320dp-wide screen: the report by month and year,
 * debts with a person's page, accounts with alignment, correction, transfers and deletion, and the
 * tontine from creation to deletion. Most tests seed the repository directly through addOperation,
 * then assert on displayed text and on the stored document. Helpers pick nodes by index or dialog
 * ancestry, because many labels appear more than once on a screen. Amounts are compared through
 * Money.format, so the tests follow its grouping style.
 */
package fr.dorsaza.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import fr.dorsaza.app.ui.title
import fr.dorsaza.core.MomoBalance
import fr.dorsaza.core.Money
import fr.dorsaza.core.OpType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The money views, each reached from MainActivity: report, debts and person page, accounts, tontine. The screen is
 * 320dp wide: wider, a text field in a dialog never lets Compose get idle under Robolectric (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class MoneyViewsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val today = LocalDate.now()
    /**
     * Index picks among duplicates in composition order, for labels such as Supprimer that repeat
     * per row.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()
    private fun field(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Limits the match to nodes inside a dialog, so a label also present on the screen behind it
     * is never clicked.
     */
    private fun inDialog(text: String, index: Int = 0) =
        rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()))[index].performClick()
    /**
     * Checks once without waiting and returns a Boolean instead of asserting.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Finds the label's parent and requires exactly one sibling showing the formatted amount; zero
     * or several matches fail.
     */
    private fun tile(label: String, amount: Long) =
        rule.onNodeWithText(label).onParent().onChildren().filterToOne(hasText(Money.format(amount))).assertExists()
    /**
     * The standalone pattern LLLL gives the month name used on its own, then its first letter is
     * capitalized to match the titles.
     */
    private fun monthName(m: YearMonth) =
        m.format(DateTimeFormatter.ofPattern("LLLL", Locale.FRENCH)).replaceFirstChar { it.uppercase() }

    @Test fun report() {
        app.repository.addOperation(OpType.EXPENSE, 1_500, today, "Marché", "cat-alimentation", "")
        app.repository.addOperation(OpType.EXPENSE, 1_000, today.minusMonths(1), "Marché", "cat-alimentation", "")
        // Ins: LOAN_IN 5 000 + REPAYMENT_IN 3 000 = 8 000; outs: LOAN_OUT 2 000 + REPAYMENT_OUT 1
        // 000 = 3 000.
        app.repository.addOperation(OpType.LOAN_IN, 5_000, today, "Prêt", null, "", person = "Awa")
        app.repository.addOperation(OpType.REPAYMENT_IN, 3_000, today, "Remboursement", null, "", person = "Kofi")
        app.repository.addOperation(OpType.LOAN_OUT, 2_000, today, "Prêt", null, "", person = "Kofi")
        app.repository.addOperation(OpType.REPAYMENT_OUT, 1_000, today, "Remboursement", null, "", person = "Awa")
        launchMain()
        click("Bilan")
        // The loan tiles hold loans and repayments alike, split by the way the money went.
        tile("Entrées par prêts et remboursements", 8_000)
        tile("Sorties par prêts et remboursements", 3_000)
        // Expenses went from 1 000 last month to 1 500 this month: (1 500 − 1 000) / 1 000 = +50
        // %.
        rule.onNodeWithText("• Dépenses : +50 % par rapport à la période précédente").assertExists()
        rule.onNodeWithText("Répartition par catégorie").assertExists()
        rule.onNodeWithText("Alimentation").assertExists()
        val previous = YearMonth.from(today).minusMonths(1)
        click("◀")
        rule.onNodeWithText("Rapport généré pour : ${previous.title()}").assertExists()
        click("Annuel")
        rule.onNodeWithText("Synthèse de l'année").assertExists()
        rule.onNodeWithText("Évolution des mois").assertExists()
        // In annual mode the arrow steps one year back from the previous month's year, hence
        // previous.year − 1.
        click("◀")
        rule.onNodeWithText("Rapport généré pour : ${previous.year - 1}").assertExists()
    }

    @Test fun debtsAndPersonPage() {
        app.repository.addOperation(OpType.LOAN_IN, 10_000, today, "Prêt", null, "", person = "Awa")
        app.repository.addOperation(OpType.REPAYMENT_OUT, 4_000, today, "Retour", null, "", person = "Awa")
        launchMain()
        click("Plus")
        click("Dettes")
        // Repaid 4 000 of 10 000 borrowed = 40 %.
        rule.onNodeWithText("Remboursé 40 %").assertExists()
        rule.onNodeWithText("Reste à rembourser · Remboursé ${Money.format(4_000)}/${Money.format(10_000)}").assertExists()
        // The first Rembourser opens the person's page; the one clicked at 568 is the page's
        // action button.
        click("Rembourser")
        rule.onNodeWithText("2 mouvements").assertExists()
        // Le bouton de l'action ouvre l'éditeur réglé sur un remboursement à cette personne.
        click("Rembourser")
        rule.onNodeWithText("À qui as-tu remboursé ?").assertExists()
        rule.onNode(hasSetTextAction() and hasText("Awa")).assertExists()
        rule.onNodeWithContentDescription("Fermer").performClick()
        // Boutons sans texte de chaque mouvement : modifier puis supprimer.
        val iconOnly = hasClickAction() and SemanticsMatcher("sans libellé") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        // Two movements with edit and delete each make 4; index 3 is the delete of the second
        // movement, the repayment.
        rule.onAllNodes(iconOnly).assertCountEquals(4)
        rule.onAllNodes(iconOnly)[3].performClick()
        rule.onNodeWithText("1 mouvement").assertExists()
        // The repayment is kept with its deleted flag set rather than removed from the document.
        assertTrue(app.repository.state().document.operations.single { it.type == OpType.REPAYMENT_OUT }.deleted)
        // Index 0 edits the loan, so the editor opens with the borrowing question.
        rule.onAllNodes(iconOnly)[0].performClick()
        rule.onNodeWithText("Qui t'a prêté ?").assertExists()
    }

    @Test fun accounts() {
        // Seeds a stored SMS balance of 25 000, which the alignment button then applies to the
        // account.
        MomoStore(app).saveBalance(MomoBalance(25_000, LocalDateTime.now()))
        launchMain()
        click("Plus")
        click("Mes comptes")
        rule.onNodeWithText("Pas encore aligné aujourd'hui").assertExists()
        click("Aligner momo sur le solde réel")
        rule.onNodeWithText("25000 FCFA").assertExists()
        rule.onNodeWithText("✔ Aligné aujourd'hui").assertExists()

        click("Corriger le solde")
        field("Solde réel maintenant (FCFA)", "5000")
        inDialog("OK")
        rule.onNodeWithText("5000 FCFA").assertExists()

        click("Transférer entre comptes")
        field("Montant (FCFA)", "2000")
        // Index 1 is the second matching entry in the dialog; picking the same account on both
        // sides first shows the distinct-accounts error.
        inDialog("Espèces", 1)
        inDialog("Valider")
        rule.onNodeWithText("Choisis deux comptes différents").assertExists()
        inDialog("MTN MoMo", 1)
        inDialog("Valider")
        // Moving 2 000 out of the 5 000 account leaves 3 000.
        rule.onNodeWithText("3000 FCFA").assertExists()
        rule.onNodeWithText("27000 FCFA").assertExists()

        click("Ajouter un compte")
        inDialog("Ajouter")
        rule.onNodeWithText("Le nom du compte est vide").assertExists()
        field("Nom", "Banque")
        inDialog("Ajouter")
        rule.onNodeWithText("Banque").assertExists()
        // Index 2 is the third Supprimer on screen, the one on the new Banque row.
        click("Supprimer", 2)
        rule.onNodeWithText("Banque").assertDoesNotExist()
        // Deletion only sets the flag: the account stays in the document, hidden from the list.
        assertTrue(app.repository.state().document.accounts.single { it.name == "Banque" }.deleted)
    }

    @Test fun tontine() {
        val month = YearMonth.from(today)
        launchMain()
        click("Plus")
        click("Tontine")
        click("+ Nouvelle tontine")
        field("Cotisation / mois (FCFA)", "5000")
        field("Nombre de membres", "10")
        // Two taps move the start month two months back, so with one month already paid the month
        // before this one is overdue.
        click("◀"); click("◀")
        field("Mois déjà versés (tontine en cours)", "1")
        inDialog("Enregistrer")
        // Le premier mois est payé, le suivant est en retard.
        rule.onNodeWithText("Verser ${monthName(month.minusMonths(1))} · ${Money.format(5_000)}", substring = true).assertExists()
        // Dix timbres ne tiennent pas sur une ligne de 320dp : ils passent à la ligne sans se chevaucher.
        val stamps = (-2L..7L).map { month.plusMonths(it).format(DateTimeFormatter.ofPattern("MMM", Locale.FRENCH)).trimEnd('.') }
        // Ten distinct top-left corners prove that the ten stamps wrap onto new lines without
        // overlapping.
        assertEquals(10, stamps.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInWindow.topLeft }.toSet().size)

        rule.onNodeWithContentDescription("Retour").performClick()
        click("Accueil")
        rule.onNodeWithText("Tontine · ${monthName(month.minusMonths(1))} à verser").assertExists()
        rule.onNodeWithText("en retard, c'était le", substring = true).assertExists()
        // Paying from Home records last month's contribution, and the banner moves on to the
        // current month.
        click("Payer")
        rule.onNodeWithText("Cotisation de ${monthName(month.minusMonths(1))}").assertExists()
        inDialog("Enregistrer")
        rule.onNodeWithText("Tontine · ${monthName(month)} à verser").assertExists()
        val paid = app.repository.state().document.operations.filter { it.type == OpType.CONTRIBUTION }
        // Two contributions: the month entered as already paid and the one paid just now, each for
        // the 5 000 due.
        assertEquals(setOf(month.minusMonths(2), month.minusMonths(1)), paid.map { it.forMonth }.toSet())
        assertEquals(listOf(5_000L, 5_000L), paid.map { it.amount })

        click("Plus")
        click("Tontine")
        click("Modifier")
        field("Nom", "Cercle")
        inDialog("Enregistrer")
        click("Supprimer")
        rule.onNodeWithText("Supprimer « Cercle » ?").assertExists()
        inDialog("Supprimer")
        rule.onNodeWithText("Aucune tontine", substring = true).assertExists()
        // After deletion no tontine payment prompt is left anywhere on the screen.
        assertFalse(shows("Verser", substring = true))
    }
}
