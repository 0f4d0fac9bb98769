/*
 * Renders two Compose screens over the ledger in `UiState`: a debt list filtered by direction, and
 * the detail page of one person. `DebtsScreen` keeps the selected direction as saveable local
 * state and uses it to pick every total, label and person card. A card's action passes the
 * person's name to `onPerson`, and `PersonScreen` looks that name up again. Neither screen changes
 * the ledger itself: repayments, edits and deletions go back to the caller through the callbacks.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.dorsaza.app.UiState
import fr.dorsaza.app.title
import fr.dorsaza.core.DebtDirection
import fr.dorsaza.core.Money
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation

/** Écran des dettes : onglets par direction, totaux, puis une carte par personne. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DebtsScreen(
    ui: UiState,
    contentPadding: PaddingValues,
    onPerson: (String) -> Unit,
) {
    // Holds the enum's name, a String, so `rememberSaveable` can keep the selected tab across
    // recreation; the screen opens on `OWED_BY_ME`.
    val tab = rememberSaveable { mutableStateOf(DebtDirection.OWED_BY_ME.name) }
    // `valueOf` throws on an unknown name, but only constant names are ever written into `tab`.
    val direction = DebtDirection.valueOf(tab.value)
    val ledger = ui.ledger
    val totals = ledger.totals
    // Keeps only the people on the active side, in the ledger's own order.
    val debts = ledger.people.filter { it.direction == direction }
    // This one flag decides every total, label, chip state and repayment kind below.
    val owedByMe = direction == DebtDirection.OWED_BY_ME
    // Totaux et libellés suivent l'onglet actif.
    val borrowedOrLent = if (owedByMe) totals.totalBorrowed else totals.totalLent
    val globalRepayOrRecover = if (owedByMe) totals.totalRepaid else totals.totalRecovered
    val remaining = if (owedByMe) totals.remainingToRepay else totals.remainingToRecover
    ListScreen(contentPadding) {
        item {
            // The two chips act as a tab pair: their `selected` values are `owedByMe` and its
            // negation, so exactly one is highlighted.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = owedByMe,
                    onClick = { tab.value = DebtDirection.OWED_BY_ME.name },
                    label = { Text("À lui rembourser") },
                )
                FilterChip(
                    selected = !owedByMe,
                    onClick = { tab.value = DebtDirection.OWED_TO_ME.name },
                    label = { Text("Il me doit") },
                )
            }
        }
        item {
            Balance(balance = remaining, prefix = if (owedByMe) "À rembourser" else "À récupérer")
            BreakdownCard(
                listOf(
                    (if (owedByMe) "Emprunté" else "Prêté") to Money.fmtPlain(borrowedOrLent),
                    (if (owedByMe) "Remboursé" else "Récupéré") to Money.fmtPlain(globalRepayOrRecover),
                ),
                remainingLabel = if (owedByMe) "Reste à rembourser" else "Reste à récupérer",
                remaining = remaining,
            )
        }
        // This message only adds a line. The balance and breakdown above still render whatever
        // totals the ledger holds.
        if (debts.isEmpty()) {
            item {
                Text(
                    if (owedByMe) "Tu ne dois rien à personne." else "Personne ne te doit rien.",
                    color = Ink2,
                    fontSize = 12.sp,
                )
            }
        }
        // Lazy-list keys must be unique, so two people with the same name on one side would make
        // the list throw.
        items(
            debts,
            key = { it.name },
        ) { debt ->
            val progressLabel = if (owedByMe) "Remboursé" else "Récupéré"
            val actionLabel = if (owedByMe) "Rembourser" else "Récupérer"
            // Dette déjà soldée.
            if (debt.remaining == 0L) {
                GCard(pad = 16) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(debt.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(progressLabel, color = Ok, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        Pill("Soldé", tone = Tone.OK)
                    }
                }
            } else {
                // For example, settled 3000 of principal 10000 owed by me gives "Reste à
                // rembourser · Remboursé " followed by `Money.fmt(3000)/Money.fmt(10000)`.
                val caption = if (owedByMe) {
                    "Reste à rembourser · $progressLabel ${Money.fmt(debt.settled)}/${Money.fmt(debt.principal)}"
                } else {
                    "Reste à récupérer · $progressLabel ${Money.fmt(debt.settled)}/${Money.fmt(debt.principal)}"
                }
                // `onCta` sends the ledger's spelling of the name, which `PersonScreen` then
                // matches again.
                PersonCard(
                    name = debt.name,
                    amount = debt.remaining,
                    caption = caption,
                    progress = debt.progressPercent,
                    owedByMe = owedByMe,
                    progressLabel = progressLabel,
                    cta = actionLabel,
                    onCta = { onPerson(debt.name) },
                )
            }
        }
    }
}

/** Fiche d'une personne : synthèse de la dette (emprunté/remboursé ou prêté/récupéré,
 *  selon la direction), actions, puis la liste de ses mouvements avec édition et suppression. */
@Composable
fun PersonScreen(
    ui: UiState,
    name: String,
    contentPadding: PaddingValues,
    onRepay: (kind: OpType, name: String) -> Unit,
    onEdit: (Operation) -> Unit,
    onDelete: (Operation) -> Unit,
) {
    val ledger = ui.ledger
    // Both sides are trimmed and compared without case, so " alice" finds "Alice". If several
    // entries match, the first one in ledger order wins.
    val pl = ledger.people.firstOrNull { it.name.trim().equals(name.trim(), ignoreCase = true) }
    ListScreen(contentPadding) {
        if (pl == null) {
            item {
                Text(
                    "Personne introuvable à partir de « $name », vérifie la saisie.",
                    color = Bad,
                    fontSize = 12.sp,
                )
            }
            // Leaves the list-building lambda early, so an unknown name shows only the error line
            // and no other item.
            return@ListScreen
        }
        // The direction comes from the person's own entry, not from the tab last chosen in
        // `DebtsScreen`.
        val owedByMe = pl.direction == DebtDirection.OWED_BY_ME
        item {
            GCard("Le-réglage" to "balance") {
                Balance(balance = pl.remaining, prefix = if (owedByMe) "À rembourser" else "À récupérer")
            }
        }
        item {
            BreakdownCard(
                listOf(
                    (if (owedByMe) "Emprunté" else "Prêté") to Money.fmtPlain(pl.principal),
                    (if (owedByMe) "Remboursé" else "Récupéré") to Money.fmtPlain(pl.settled),
                ),
                remainingLabel = if (owedByMe) "Reste à rembourser" else "Reste à récupérer",
                remaining = pl.remaining,
            )
        }
        item {
            GCard("Actions" to "attach_money") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GBtn(
                        if (owedByMe) "Rembourser" else "Récupérer",
                        Icons.Outlined.AttachMoney,
                        modifier = Modifier.weight(1f),
                        onClick = { onRepay(if (owedByMe) OpType.REPAYMENT_OUT else OpType.REPAYMENT_IN, pl.name) },
                    )
                }
            }
        }
        item {
            Text(
                if (pl.movements.isNotEmpty()) "${pl.movements.size} mouvement${if (pl.movements.size > 1) "s" else ""}" else "Aucun mouvement",
                color = Ink2,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
            )
        }
        // Movements are keyed by id, so a distinct id is needed for each operation.
        items(pl.movements, key = { it.id }) { m ->
            val isDebt = m.type == OpType.LOAN_IN || m.type == OpType.LOAN_OUT
            GCard(pad = 0) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(12.dp)) {
                    // Weight 1 lets the card fill the row width left after the two icon buttons.
                    Box(modifier = Modifier.weight(1f)) {
                            PersonCard(
                                name = "${m.person} · ${Dates.fmtDate(m.date)} · ${if (isDebt) Money.fmtPlain(m.amount) else m.type.title()}",
                                amount = m.amount,
                                caption = "Remboursé ${Money.fmtPlain(m.amount)}"
                                    .let { if (m.type == OpType.REPAYMENT_IN) "Récupéré ${Money.fmtPlain(m.amount)}" else it },
                                tone = if (isDebt) {
                                    // A loan taken (`LOAN_IN`) is shown as bad, and a loan given
                                    // (`LOAN_OUT`) as ok.
                                    if (m.type == OpType.LOAN_IN) Tone.BAD else Tone.OK
                                } else {
                                    // Repayments in both directions share the neutral info tone.
                                    Tone.INFO
                                },
                            )
                        }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Edit and delete hand the whole `Operation` to the caller, which carries
                        // out the change.
                        RowIconBtn(Icons.Outlined.Create) { onEdit(m) }
                        RowIconBtn(Icons.Outlined.Delete) { onDelete(m) }
                    }
                }
            }
        }
    }
}
