/*
 * Renders the tontine tracking screen and its three dialogs: per-tontine month stamps, summary
 * tiles, a pay button and edit/delete actions, then a create button at the end of the list. Each
 * TontineStatus in UiState drives its own group of list items. Which dialog is open is kept in
 * saveable state holding a flag or a fund id. Create and edit go through TontineFormDialog, whose
 * onSave returns an error message or null, and null closes the dialog. PayTontineDialog is public
 * and is not opened from this screen; onPay only hands the chosen status to the caller.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.UiState
import fr.dorsaza.core.AccountBalance
import fr.dorsaza.core.Fund
import fr.dorsaza.core.Money
import fr.dorsaza.core.TontineMonth
import fr.dorsaza.core.TontineMonthState
import fr.dorsaza.core.TontineStatus
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * "MMM" in French gives abbreviated names, some ending with a period, such as « sept. »; Stamp
 * trims that period.
 */
private val shortMonth: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM", Locale.FRENCH)

/** Nom du mois, première lettre en majuscule (« Septembre »). */
private fun monthName(m: YearMonth): String {

    // "LLLL" is the full standalone month name, which French writes in lowercase, so the first
    // character is uppercased afterwards: « septembre » becomes « Septembre ».
    val raw = m.format(DateTimeFormatter.ofPattern("LLLL", Locale.FRENCH))
    return raw.replaceFirstChar { it.uppercase() }
}

/**
 * Draws one circular badge per cycle month, with its colours and icon chosen from the month's
 * state and whether it is the user's turn. The aspect ratio keeps it round whatever width the
 * caller's modifier gives.
 */
@Composable
private fun Stamp(
    month: TontineMonth,
    modifier: Modifier
) {
    val cs = MaterialTheme.colorScheme
    // Branch order matters: the turn check comes first, so an unpaid turn month that is PARTIAL,
    // DUE or OVERDUE still gets the primary highlight and not its state colours. A paid turn month
    // falls through to the PAID branch, and any state not listed gets the faded outline.
    val (container, content, border) = when {
        // À ton tour et pas encore payé → badge mis en avant.
        month.isTurn && month.state != TontineMonthState.PAID ->
            Triple(cs.primaryContainer, cs.onPrimaryContainer, BorderStroke(2.dp, cs.primary))
        month.state == TontineMonthState.PAID ->
            Triple(cs.inverseOnSurface.copy(alpha = 0.16f), cs.primary, null)
        month.state == TontineMonthState.PARTIAL ->
            // Acompte : fond discret + anneau.
            Triple(cs.inverseOnSurface.copy(alpha = 0.08f), cs.inverseOnSurface,
                BorderStroke(2.dp, cs.primary))
        month.state == TontineMonthState.DUE ->
            Triple(Color.Transparent, cs.inverseOnSurface,
                BorderStroke(2.dp, cs.inverseOnSurface))
        month.state == TontineMonthState.OVERDUE ->
            Triple(Color.Transparent, cs.error, BorderStroke(2.dp, cs.error))
        else ->
            Triple(Color.Transparent, cs.inverseOnSurface.copy(alpha = 0.55f),
                BorderStroke(1.5.dp, cs.inverseOnSurface.copy(alpha = 0.30f)))
    }

    // The border is null for PAID months, so only they are drawn without a ring.
    Surface(
        modifier = modifier.aspectRatio(1f),
        shape = CircleShape,

        color = container,
        contentColor = content,
        border = border
    ) {
        Box(contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // PAID wins over the turn star, so a paid turn month shows ✓. Other months get an
                // empty first line, which keeps the month label at the same height in every stamp.
                val icon = when {
                    month.state == TontineMonthState.PAID -> "✓"
                    month.isTurn -> "★"
                    else -> ""
                }
                Text(
                    icon,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.ExtraBold
                )
                val label = month.month.format(shortMonth).trimEnd('.')
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center

                )

            }
        }
    }
}

/** Sélecteur « mois précédent / suivant » (résolution au mois via [YearMonth]). */
@Composable
fun MonthStepper(value: YearMonth, onChange: (YearMonth) -> Unit) {
    // Stateless, because the caller owns the value and gets the new one through onChange.
    // YearMonth handles the year rollover, so January 2025 minus one month gives December 2024.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { onChange(value.minusMonths(1)) }) { Text("◀") }
        Text(monthName(value) + " " + value.year, fontWeight = FontWeight.Bold)
        TextButton(onClick = { onChange(value.plusMonths(1)) }) { Text("▶") }
    }
}

/** Même sélecteur, piloté par l'appelant : libellé déjà formé, « suivant » désactivable. */
@Composable
fun MonthStepper(label: String, canNext: Boolean, onBack: () -> Unit, onNext: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = onBack) { Text("◀") }
        Text(label, fontWeight = FontWeight.Bold)
        TextButton(onClick = onNext, enabled = canNext) { Text("▶") }
    }
}

/**
 * Dialog state is kept as ids, not Fund objects, and the fund is looked up again in ui.tontines on
 * each composition. An edit or delete dialog therefore always shows current data, and it simply
 * disappears if its fund is no longer listed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TontineScreen(
    ui: UiState,
    contentPadding: PaddingValues,
    onPay: (TontineStatus) -> Unit,
    onCreate: (String, Long, Int, YearMonth, YearMonth?, Long, Int) -> String?,
    onUpdate: (Fund) -> String?,
    onDelete: (String) -> Unit
) {
    var showCreate by rememberSaveable { mutableStateOf(false) }
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var deletingId by rememberSaveable { mutableStateOf<String?>(null) }

    // Every tontine adds keyed items. The "stamps-", "tiles-" and other prefixes keep one fund's
    // keys apart, so keys stay unique only while fund ids are unique across tontines.
    ListScreen(contentPadding) {
        if (ui.tontines.isEmpty()) {
            item {
                EmptyHint("Aucune tontine. Crée-en une : tu y listeras ensuite les mois « à ton tour », tes affectations d'épargne et les cotisations versées.")
            }
        }
        ui.tontines.forEach { status ->
            item(key = "stamps-${status.fund.id}") {
                // Un timbre par mois du cycle.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // One 44 dp stamp per cycle month; a long cycle wraps onto further lines.
                    status.months.forEach { month ->
                        Stamp(month, modifier = Modifier.size(44.dp))
                    }
                }
            }

            item(key = "tiles-${status.fund.id}") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A missing turn month shows "—" instead of a name.
                    InfoTile(label = "Mon tour", value = status.turnMonth?.let { monthName(it) } ?: "—", modifier = Modifier.weight(1f))
                    InfoTile(label = "Affecté", value = Money.formatFcfa(status.totalCollected), modifier = Modifier.weight(1f), valueColor = MaterialTheme.colorScheme.primary)
                    // The pot value switches to the primary colour once a payout is recorded, and
                    // uses onSurface otherwise.
                    InfoTile(
                        label = "Cagnotte",
                        value = Money.formatFcfa(status.fund.pot),
                        modifier = Modifier.weight(1f),
                        valueColor = if (status.payout > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                    )
                }
            }

            // This line is added only when a turn month is set, and unlike the tile it includes
            // the year.
            status.turnMonth?.let { turn ->
                item(key = "turn-${status.fund.id}") {
                    Text(
                        "Mon tour : ${monthName(turn)} ${turn.year}",
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }

            val nextDue = status.nextDue
            val nextDueDate = status.nextDueDate

            // Both values must be present for the pay button to show, so a tontine without a next
            // due month gets no pay action at all.
            if (nextDue != null && nextDueDate != null) {
                item(key = "pay-${status.fund.id}") {
                    Button(
                        onClick = { onPay(status) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The label always shows the fund's contribution, whatever amount is
                        // finally entered when paying. The due date is written day/month without
                        // zero padding, for example « échéance 5/3 ».
                        Text(
                            "Verser ${monthName(nextDue)} · " + Money.formatFcfa(status.fund.contribution) +
                                " (échéance ${nextDueDate.dayOfMonth}/${nextDueDate.monthValue})"
                        )
                    }
                }
            }

            item(key = "actions-${status.fund.id}") {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { editingId = status.fund.id },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Modifier")
                    }
                    TextButton(
                        onClick = { deletingId = status.fund.id },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Supprimer", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }

        item {
            FilledTonalButton(
                onClick = { showCreate = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("+ Nouvelle tontine")
            }
        }

        item { TontineFootnote() }
    }

    // The create dialog's onSave forwards the form values to onCreate and passes its result back
    // to the form. Null closes the dialog; a message stays on screen in the form.
    if (showCreate) {
        TontineFormDialog(
            initial = null,
            onDismiss = { showCreate = false },
            onSave = { name, contribution, members, start, month, pot, paid ->
                val error = onCreate(name, contribution, members, start, month, pot, paid)
                if (error == null) showCreate = false
                error
            }
        )
    }

    // Editing copies the existing fund, replacing only the six form fields. The paid-months offset
    // is dropped (the `_`), because that field exists only for new tontines.
    ui.tontines.firstOrNull { it.fund.id == editingId }?.fund?.let { fund ->
        TontineFormDialog(
            initial = fund,
            onDismiss = { editingId = null },
            onSave = { name, contribution, members, start, month, pot, _ ->
                val error = onUpdate(
                    fund.copy(
                        name = name,
                        contribution = contribution,
                        members = members,
                        startMonth = start,
                        turnMonth = month,
                        pot = pot
                    )
                )
                if (error == null) editingId = null
                error
            }
        )
    }

    // Confirming calls onDelete and then clears the id. Dismissing or cancelling only clears the
    // id.
    ui.tontines.firstOrNull { it.fund.id == deletingId }?.fund?.let { fund ->
        AlertDialog(
            onDismissRequest = { deletingId = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(fund.id)
                    deletingId = null
                }) { Text("Supprimer", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deletingId = null }) { Text("Annuler") } },
            title = { Text("Supprimer « ${fund.name} » ?") },
            text = {
                Text(
                    "La tontine disparaît du suivi ; les écritures d'affectation déjà faites restent dans les comptes (effacables au besoin via Réinitialiser)."
                )
            }
        )
    }
}

/**
 * Shared by create (initial null) and edit. Fields are held as raw text and are parsed only on
 * save, apart from the two months, which are parsed on each composition so the steppers can show
 * them.
 */
@Composable
private fun TontineFormDialog(
    initial: Fund?,
    onDismiss: () -> Unit,
    onSave: (name: String, contribution: Long, members: Int, startMonth: YearMonth, turnMonth: YearMonth?, pot: Long, paidOffset: Int) -> String?
) {
    // rememberSaveable sets these from initial only the first time. If initial later changes while
    // the dialog is open, the fields keep what is already there.
    var name by rememberSaveable { mutableStateOf(initial?.name ?: "Ma tontine") }
    var contributionText by rememberSaveable { mutableStateOf(initial?.contribution?.toString() ?: "") }
    var membersText by rememberSaveable { mutableStateOf(initial?.members?.toString() ?: "10") }
    var startText by rememberSaveable { mutableStateOf(initial?.startMonth?.toString() ?: YearMonth.now().toString()) }
    var turnText by rememberSaveable { mutableStateOf(initial?.turnMonth?.toString() ?: "") }
    var potText by rememberSaveable { mutableStateOf(initial?.pot?.toString() ?: "") }
    var paidText by rememberSaveable { mutableStateOf("0") }
    // The error uses plain remember, so it is lost on a configuration change while the typed
    // fields survive.
    var error by remember { mutableStateOf<String?>(null) }

    // YearMonth.toString writes the ISO form such as "2025-03", which parse reads back. Text that
    // fails to parse falls back to the current month.
    val startMonth = runCatching { YearMonth.parse(startText) }.getOrDefault(YearMonth.now())
    // Blank text means no turn. Unparseable text also gives null, through getOrNull, and that
    // shows the "Définir un tour" button again.
    val turnMonth = runCatching { if (turnText.isBlank()) null else YearMonth.parse(turnText) }.getOrNull()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Nouvelle tontine" else "Modifier la tontine") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Nom") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = contributionText,
                    onValueChange = { contributionText = it },
                    label = { Text("Cotisation / mois (FCFA)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(
                    value = membersText,
                    onValueChange = { membersText = it },
                    label = { Text("Nombre de membres") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                Text("Premier mois", style = MaterialTheme.typography.labelMedium)
                MonthStepper(startMonth, onChange = { startText = it.toString() })

                Text("Mon tour (facultatif)", style = MaterialTheme.typography.labelMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (turnMonth == null) {
                        // The proposed turn is one month after the start, for example start
                        // 2025-03 gives turn 2025-04.
                        TextButton(onClick = { turnText = startMonth.plusMonths(1).toString() }) {
                            Text("Définir un tour")
                        }
                    } else {
                        MonthStepper(turnMonth, onChange = { turnText = it.toString() })
                        TextButton(onClick = { turnText = "" }) { Text("Retirer") }
                    }
                }

                OutlinedTextField(
                    value = potText,
                    onValueChange = { potText = it },
                    label = { Text("Cagnotte ton tour (FCFA)") },
                    supportingText = { Text("vide = cotisation × nb de membres") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                // The paid-months field is shown only when creating. When editing, paidText keeps
                // its "0" and the edit path ignores it anyway.
                if (initial == null) {
                    OutlinedTextField(
                        value = paidText,
                        onValueChange = { paidText = it },
                        label = { Text("Mois déjà versés (tontine en cours)") },
                        supportingText = { Text("0 si la tontine commence") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }

                // Shows either the last validation message or the message returned by onSave.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val contribution = Money.parseAmount(contributionText)
                val members = membersText.trim().toIntOrNull()
                val pot = if (potText.isBlank()) contribution?.times(members ?: 0) else Money.parseAmount(potText)
                error = when {
                    // Checks run in order and only the first failure is reported. A blank pot was
                    // derived just above as contribution × members, so 5000 × 10 gives 50000. If
                    // members is not a number the product uses 0, but the members check rejects
                    // that case before the pot is used. Otherwise error takes onSave's result, so
                    // a successful save also clears it. A blank name becomes "Ma tontine", and
                    // unparseable paid months count as 0.
                    contribution == null || contribution <= 0 -> "Saisis la cotisation (nombre entier de FCFA)."
                    members == null || members !in 1..60 -> "Nombre de membres invalide (1 à 60)."
                    pot == null -> "Cagnotte invalide."
                    else -> onSave(
                        name.trim().ifEmpty { "Ma tontine" },
                        contribution,
                        members,
                        startMonth,
                        turnMonth,
                        pot,
                        paidText.trim().toIntOrNull() ?: 0
                    )
                }
            }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } }
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PayTontineDialog(
    status: TontineStatus,
    accounts: List<AccountBalance>,
    onConfirm: (month: YearMonth, amount: Long, accountId: String) -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog starts on the next due month. Without one it uses the last cycle month, which
    // needs status.months to be non-empty.
    var monthText by rememberSaveable { mutableStateOf((status.nextDue ?: status.months.last().month).toString()) }
    var amountText by rememberSaveable { mutableStateOf(status.fund.contribution.toString()) }
    // With no accounts the id is empty, and the confirm click then does nothing, even though the
    // button stays enabled.
    var accountId by rememberSaveable { mutableStateOf(accounts.firstOrNull()?.account?.id ?: "") }

    // Unparseable month text falls back to the current month, which the title and stepper then
    // show.
    val month = runCatching { YearMonth.parse(monthText) }.getOrDefault(YearMonth.now())
    // This value drives the field's error state, the button's enabled flag and the confirm guard,
    // so all three agree on what counts as a valid amount.
    val amount = Money.parseAmount(amountText)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cotisation de " + monthName(month)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Mois couvert", style = MaterialTheme.typography.labelMedium)
                MonthStepper(month, onChange = { monthText = it.toString() })
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it },

                    label = { Text("Montant (FCFA)") },
                    singleLine = true,
                    isError = amount == null || amount <= 0,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                Text("Payé avec", style = MaterialTheme.typography.labelMedium)
                // Chips wrap over several lines. The selected chip is the one whose id matches
                // accountId, so none is highlighted if that id matches no account.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    accounts.forEach { acc ->
                        FilterChip(
                            selected = accountId == acc.account.id,
                            onClick = { accountId = acc.account.id },
                            label = { Text(acc.account.name) }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (amount != null && amount > 0 && accountId.isNotEmpty()) onConfirm(month, amount, accountId) },
                enabled = amount != null && amount > 0
            ) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } }
    )
}
