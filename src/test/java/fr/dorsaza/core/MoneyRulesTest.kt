/*
 * Checks the money calculations over a Document. debtLedger groups loans and repayments by person,
 * tontineStatus classifies each month of a fund, percentChange, monthReport and yearReport compute
 * report figures, and FinanceRepository enforces the transfer and account rules. op() gives every
 * Operation a unique id and a later updatedAt from counter n, with 2024-03-10 as the default date.
 * The fixtures include deleted operations to check that they stay out of the totals.
 */
package fr.dorsaza.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** The rules under the money views: debts, tontine months, report changes, accounts and transfers. */
class MoneyRulesTest {
    /**
     * Shared by every op() call in a test, so ids and timestamps never repeat.
     */
    private var n = 0
    private fun op(
        type: OpType, amount: Long, date: LocalDate = LocalDate.of(2024, 3, 10), person: String = "",
        categoryId: String? = null, fundId: String? = null, forMonth: YearMonth? = null, deleted: Boolean = false,
    ) = Operation(
        id = "op${n++}", type = type, amount = amount, date = date, label = "", categoryId = categoryId, person = person,
        fundId = fundId, forMonth = forMonth, updatedAt = Instant.ofEpochSecond(n.toLong()), deleted = deleted,
    )

    @Test fun debtTotalsDirectionsAndProgress() {
        val doc = Document(operations = listOf(
            op(OpType.LOAN_IN, 10_000, person = "Awa"),
            op(OpType.REPAYMENT_OUT, 4_000, person = " awa "), // même personne, autre graphie
            op(OpType.LOAN_IN, 9_999, person = "Awa", deleted = true),
            op(OpType.LOAN_OUT, 3_000, person = "Ben"),
            op(OpType.REPAYMENT_IN, 3_000, person = "Ben"),
            op(OpType.LOAN_OUT, 2_000, person = "Cali"),
            op(OpType.EXPENSE, 500, person = "Cali"),
        ))
        val ledger = debtLedger(doc)
        // The borrowed side is 10 000 in, 4 000 paid back and 6 000 left; the lent side is 3 000 +
        // 2 000 out, 3 000 back and 2 000 left. The deleted 9 999 and Cali's EXPENSE are not
        // counted.
        assertEquals(DebtTotals(10_000, 4_000, 6_000, 5_000, 3_000, 2_000), ledger.totals)
        // The name comparison ignores case and surrounding spaces, so one "awa" entry holds both
        // spellings. In this data the order follows the amount left, largest first.
        assertEquals(listOf("awa", "Cali", "Ben"), ledger.people.map { it.name })
        val awa = ledger.people[0]
        assertEquals(DebtDirection.OWED_BY_ME, awa.direction)
        // 4 000 repaid of 10 000 gives 40 %.
        assertEquals(listOf(10_000L, 4_000L, 6_000L, 40L), listOf(awa.principal, awa.settled, awa.remaining, awa.progressPercent.toLong()))
        // The deleted loan is not among the movements.
        assertEquals(2, awa.movements.size)
        val ben = ledger.people[2]
        // Solde nul : la dette est soldée, du côté « on me doit », à 100 %.
        assertEquals(DebtDirection.OWED_TO_ME, ben.direction)
        assertEquals(0L, ben.remaining)
        assertEquals(100, ben.progressPercent)
        // Cali has no repayment, so 0 %.
        assertEquals(0, ledger.people[1].progressPercent)
        // Remboursé au-delà du montant : borné à 100 ; sans principal : 0.
        assertEquals(100, PersonLedger("x", DebtDirection.OWED_TO_ME, 1_000, 1_500, 0, emptyList()).progressPercent)
        assertEquals(0, PersonLedger("x", DebtDirection.OWED_BY_ME, 0, 500, 0, emptyList()).progressPercent)
        // An empty document gives all-zero totals.
        assertEquals(DebtTotals(), debtLedger(Document()).totals)
    }

    @Test fun tontineMonthsPaidOverdueAndDue() {
        val fund = Fund("f", "Cercle", contribution = 100, members = 5, startMonth = YearMonth.of(2024, 1),
            turnMonth = YearMonth.of(2024, 3), pot = 500, updatedAt = Instant.EPOCH)
        fun contrib(month: Int, amount: Long, fundId: String = "f", deleted: Boolean = false) =
            op(OpType.CONTRIBUTION, amount, fundId = fundId, forMonth = YearMonth.of(2024, month), deleted = deleted)
        // February's only contributions are deleted or belong to another fund, so it counts as
        // unpaid.
        val ops = listOf(
            contrib(1, 100), contrib(2, 100, deleted = true), contrib(2, 100, fundId = "autre"),
            contrib(3, 40), contrib(5, 120), op(OpType.PAYOUT, 500, fundId = "f"),
        )
        val today = LocalDate.of(2024, 3, 15)
        val s = tontineStatus(Document(operations = ops, funds = listOf(fund)), fund, today)
        // Today is 15 March. January is paid; February has passed unpaid, so it is OVERDUE. March
        // is current and short at 40, so it is DUE. April is FUTURE, and May is PAID with 120,
        // above the 100 contribution.
        assertEquals(
            listOf(TontineMonthState.PAID, TontineMonthState.OVERDUE, TontineMonthState.DUE, TontineMonthState.FUTURE, TontineMonthState.PAID),
            s.months.map { it.state },
        )
        assertEquals(listOf(false, false, true, false, false), s.months.map { it.isTurn })
        assertEquals(2, s.paidMonths)
        assertEquals(YearMonth.of(2024, 2), s.nextDue)
        // The due date is the last day of the month, the 29th since 2024 is a leap year.
        assertEquals(LocalDate.of(2024, 2, 29), s.nextDueDate)
        assertTrue(s.overdue)
        // 100 + 40 + 120 = 260 collected. 500 due, here 100 × 5 members, leaves 500 − 260 = 240,
        // and the payout is the PAYOUT operation.
        assertEquals(listOf(260L, 500L, 240L, 500L), listOf(s.totalCollected, s.totalDue, s.remainingThisTurn, s.payout))

        // Février payé en partie : PARTIAL, toujours en retard ; payé en entier : le prochain est mars, à temps.
        val partial = tontineStatus(Document(operations = ops + contrib(2, 30), funds = listOf(fund)), fund, today)
        assertEquals(TontineMonthState.PARTIAL, partial.months[1].state)
        assertTrue(partial.overdue)
        val paid = tontineStatus(Document(operations = ops + contrib(2, 100), funds = listOf(fund)), fund, today)
        assertEquals(3, paid.paidMonths)
        assertEquals(YearMonth.of(2024, 3), paid.nextDue)
        assertFalse(paid.overdue)
    }

    @Test fun reportChangeAgainstPreviousPeriod() {
        assertEquals(50, percentChange(150, 100))
        assertEquals(-50, percentChange(50, 100))
        // (1 − 3) / 3 is −66.7 %, rounded to −67.
        assertEquals(-67, percentChange(1, 3))
        assertEquals(0, percentChange(100, 100))
        // Without a previous value there is no percentage, so the result is null.
        assertNull(percentChange(100, 0))

        val cats = DEFAULT_CATEGORIES
        val doc = Document(categories = cats, operations = listOf(
            op(OpType.EXPENSE, 300, LocalDate.of(2024, 3, 1), categoryId = "cat-alimentation"),
            op(OpType.EXPENSE, 100, LocalDate.of(2024, 3, 31), categoryId = "inconnue"),
            op(OpType.EXPENSE, 999, LocalDate.of(2024, 4, 1)),
            op(OpType.EXPENSE, 999, LocalDate.of(2024, 3, 5), deleted = true),
            op(OpType.INCOME, 1_000, LocalDate.of(2024, 3, 2)),
            op(OpType.TRANSFER, 5_000, LocalDate.of(2024, 3, 2)),
            op(OpType.LOAN_IN, 700, LocalDate.of(2024, 3, 2)),
            op(OpType.EXPENSE, 200, LocalDate.of(2023, 12, 31)),
        ))
        val march = monthReport(doc, YearMonth.of(2024, 3))
        // March: 300 + 100 of expenses, with April and the deleted one excluded, and 1 000 of
        // income. The 5 000 transfer counts in neither, and the 700 loan shows only as loan
        // inflow.
        assertEquals(listOf(1_000L, 400L, 600L, 700L, 0L), listOf(march.income, march.expense, march.balance, march.loanInflow, march.loanOutflow))
        // An unknown category id is grouped under the same name as no category: 300 of 400 is 75 %
        // and 100 of 400 is 25 %.
        assertEquals(listOf("Alimentation" to 75, categoryDisplayName(cats, null) to 25), march.byCategory.map { it.name to it.percent })

        val year = yearReport(doc, 2024)
        assertEquals(12, year.months.size)
        assertEquals(YearMonth.of(2024, 1), year.months.first().month)
        assertEquals(MonthTotals(YearMonth.of(2024, 3), 1_000, 400), year.months[2])
        // 400 in March plus 999 in April makes 1 399.
        assertEquals(1_399L, year.total.expense)
        // 2023 holds only 200, so (1 399 − 200) / 200 = 599.5 % rounds to 600.
        assertEquals(600, percentChange(year.total.expense, yearReport(doc, 2023).total.expense))
    }

    @Test fun transfersAndAccountCorrections() {
        val now = Instant.parse("2024-03-10T12:00:00Z")
        val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
        // The store keeps state in memory and the clock is fixed, so every change is dated at the
        // same instant.
        val repo = FinanceRepository(object : LocalStore {
            var s: StoredState? = null
            override fun load() = s
            override fun save(state: StoredState) { s = state }
        }, clock = { now })
        fun balance(id: String) = accountBalances(repo.state().document).first { it.account.id == id }.balance

        val same = assertThrows(IllegalArgumentException::class.java) { repo.addTransfer("acc-cash", "acc-cash", 1_000, today) }
        assertEquals("Choisis deux comptes différents", same.message)
        val zero = assertThrows(IllegalArgumentException::class.java) { repo.addTransfer("acc-cash", "acc-momo", 0, today) }
        assertEquals("Le montant doit être positif", zero.message)
        // Both rejected transfers throw before anything is written.
        assertTrue(repo.state().document.operations.isEmpty())

        repo.setAccountBalance("acc-cash", 5_000)
        repo.addTransfer("acc-cash", "acc-momo", 2_000, today)
        assertEquals(3_000L, balance("acc-cash"))
        assertEquals(2_000L, balance("acc-momo"))
        // A transfer moves money between accounts without changing the total.
        assertEquals(5_000L, totalBalance(repo.state().document))
        // La correction tient compte des opérations du jour : le solde vaut exactement la valeur saisie.
        repo.setAccountBalance("acc-momo", 10_000)
        assertEquals(10_000L, balance("acc-momo"))

        assertEquals("Le nom du compte est vide",
            assertThrows(IllegalArgumentException::class.java) { repo.addAccount("   ") }.message)
        // The name is trimmed, and the new account is listed after the two default accounts.
        val bank = repo.addAccount(" Banque ", openingBalance = 1_000)
        assertEquals(listOf("Espèces", "MTN MoMo", "Banque"), accountBalances(repo.state().document).map { it.account.name })
        repo.deleteAccount(bank.id)
        // 3 000 in cash plus 10 000 on MoMo: the deleted account's 1 000 no longer counts.
        assertEquals(13_000L, totalBalance(repo.state().document))
    }
}
