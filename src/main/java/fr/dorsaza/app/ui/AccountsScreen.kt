/*
 * Shows each account's balance as a card with actions to correct the balance, align a Mobile Money
 * account or delete it, plus buttons that open a transfer dialog and an add-account dialog. The
 * screen keeps which dialog is open in saveable state and renders that dialog below the list. Each
 * dialog parses typed amounts with Money.parseAmount and combines them with a separate negative
 * toggle into a signed Long before calling the caller's callback. Callbacks that return String?
 * report an error message to display; null means success, and the dialog then closes.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.UiState
import fr.dorsaza.core.AccountBalance
import fr.dorsaza.core.AccountKind
import fr.dorsaza.core.Money
import java.time.LocalDate

/** Compte Mobile Money. */
internal val AccountBalance.isMomo: Boolean get() = account.kind == AccountKind.MOMO

/** Solde corrigé ou aligné aujourd'hui : chaque correction date l'ouverture du compte du jour. */
internal val AccountBalance.alignedToday: Boolean get() = account.openingDate == LocalDate.now()

/**
 * Stateless toward the data: every change goes through the callbacks, and the list only reflects
 * what arrives back in ui.accounts on the next recomposition.
 */
@Composable
fun AccountsScreen(
    ui: UiState,
    contentPadding: PaddingValues,
    onSetBalance: (String, Long) -> Unit,
    onAlignMomo: () -> Unit,
    onTransfer: (from: String, to: String, amount: Long, note: String) -> String?,
    onAddAccount: (name: String, balance: Long) -> String?,
    onDeleteAccount: (String) -> Unit,
) {
    // Id of the account whose balance is being corrected
    var correctingId by rememberSaveable { mutableStateOf<String?>(null) }
    // Opens the transfer dialog; the dialog's own fields live inside TransferDialog, so they are
    // discarded when this flag turns false.
    var showTransfer by rememberSaveable { mutableStateOf(false) }
    var showAdd by rememberSaveable { mutableStateOf(false) }
    // Held at screen level and saveable, so a name typed before cancelling reappears when the add
    // dialog is reopened; it is cleared only after a successful add.
    var name by rememberSaveable { mutableStateOf("") }
    // Plain remember, not saveable: the add dialog's error message is lost on a configuration
    // change while the dialog itself stays open.
    var error by remember { mutableStateOf<String?>(null) }
    ListScreen(contentPadding) {
        item { SectionHeader("Comptes") }
        for (ab in ui.accounts) {
            // Keying by account id keeps each card's composition attached to its account when
            // accounts are added, removed or reordered.
            item(key = ab.account.id) {
                // Tapping anywhere on the card has the same effect as the "Corriger le solde"
                // button below.
                Card(
                    Modifier.fillMaxWidth().clickable { correctingId = ab.account.id },
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(ab.account.name, style = MaterialTheme.typography.bodyLarge)
                                // The alignment status line appears only for MOMO accounts and is
                                // recomputed against today's date on each recomposition.
                                if (ab.isMomo) {
                                    Text(
                                        if (ab.alignedToday) "✔ Aligné aujourd'hui"
                                        else "Pas encore aligné aujourd'hui",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // Only a strictly negative balance uses the error colour; zero is
                            // shown in the primary colour.
                            Text(
                                "${ab.balance} FCFA",
                                style = MaterialTheme.typography.titleMedium,
                                color = if (ab.balance < 0)
                                    MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.primary,
                            )
                        }
                        Row {
                            TextButton(onClick = { correctingId = ab.account.id }) { Text("Corriger le solde") }
                            if (ab.isMomo) {
                                // onAlignMomo takes no account id, so every MOMO card triggers the
                                // same callback.
                                TextButton(onClick = onAlignMomo) { Text("Aligner momo sur le solde réel") }
                            }
                            // The id goes straight to onDeleteAccount from the tap; nothing on
                            // this screen asks for confirmation first.
                            TextButton(onClick = { onDeleteAccount(ab.account.id) }) {
                                Text("Supprimer")
                            }
                        }
                    }
                }
            }
        }
        item {
            OutlinedButton(
                onClick = { showTransfer = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Transférer entre comptes") }
        }
        // Clearing error first keeps a message from an earlier failed attempt from showing in the
        // freshly opened dialog.
        item {
            OutlinedButton(
                onClick = {
                    error = null
                    showAdd = true
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Ajouter un compte") }
        }
        item { Spacer(Modifier.height(8.dp)) }
    }
    // The correction dialog shows only while correctingId matches an account in ui.accounts. If that
    // account disappears from the list, the dialog stops showing even though correctingId keeps its
    // value.
    ui.accounts.firstOrNull { it.account.id == correctingId }?.let { ab ->
        AmountDialog(
            title = "Corriger le solde : ${ab.account.name}",
            label = "Solde réel maintenant (FCFA)",
            initial = ab.balance.toString(),
            onConfirm = {
                onSetBalance(ab.account.id, it)
                correctingId = null
            },
            onDismiss = { correctingId = null },
        )
    }
    // TransferDialog reads ui again on each recomposition, so its chips follow changes to the
    // account list while it is open.
    if (showTransfer) {
        TransferDialog(
            ui = ui,
            onTransfer = onTransfer,
            onDismiss = { showTransfer = false },
        )
    }
    if (showAdd) {
        // Declared inside the if, so this state leaves the composition when the dialog closes and
        // restarts at "0" and unticked on each reopening, unlike name.
        var balance by rememberSaveable { mutableStateOf("0") }
        var negative by rememberSaveable { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showAdd = false },
            title = { Text("Ajouter un compte") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name, onValueChange = { name = it }, label = { Text("Nom") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = balance, onValueChange = { balance = it },
                        label = { Text("Solde de départ (FCFA)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    NegativeToggle(negative) { negative = it }
                    error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val parsed = Money.parseAmount(balance)
                    if (parsed == null) {
                        // An unparsable balance never reaches onAddAccount and leaves the dialog
                        // open.
                        error = "Solde invalide."
                    } else {
                        // The sign is applied after parsing: "5000" with the box ticked calls
                        // onAddAccount(name, -5000). The returned string becomes the shown error,
                        // and null closes the dialog.
                        error = onAddAccount(name, if (negative) -parsed else parsed)
                        if (error == null) {
                            showAdd = false
                            name = ""
                        }
                    }
                }) { Text("Ajouter") }
            },
            dismissButton = { TextButton(onClick = { showAdd = false }) { Text("Annuler") } },
        )
    }
}

/**
 * Edits a signed amount as an unsigned text plus a sign flag; initial is read only on first
 * composition, so later changes to it do not update an open dialog.
 */
@Composable
private fun AmountDialog(
    title: String,
    label: String,
    initial: String,
    onConfirm: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Splitting the sign off the initial value: "-1500" gives text "1500" with negative true, and
    // "1500" gives text "1500" with negative false.
    var text by rememberSaveable { mutableStateOf(initial.removePrefix("-")) }
    var negative by rememberSaveable { mutableStateOf(initial.startsWith("-")) }
    // Parsed on every recomposition so the supporting text, error state and OK button follow each
    // keystroke.
    val magnitude = Money.parseAmount(text)
    val parsed = magnitude?.let { if (negative) -it else it }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // The supporting line shows the parsed magnitude, or "Montant invalide" when the
                // text is non-blank but unparsable; a blank field shows nothing and is not marked
                // as an error.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(label) },
                    supportingText = {
                        if (magnitude != null) Text("$magnitude FCFA")
                        else if (text.isNotBlank()) Text("Montant invalide")
                    },
                    isError = text.isNotBlank() && magnitude == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                NegativeToggle(negative) { negative = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { parsed?.let(onConfirm) }, enabled = parsed != null) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

/**
 * Collects source, target, amount and note, and hands them to onTransfer; only the amount is
 * checked here, and whatever onTransfer returns is shown as the error.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TransferDialog(
    ui: UiState,
    onTransfer: (from: String, to: String, amount: Long, note: String) -> String?,
    onDismiss: () -> Unit,
) {
    val accounts = ui.accounts
    // Defaults are taken once on first composition: the first account as source and the second as
    // target, or "" when there is no such account, so with a single account the target starts
    // unselected.
    var from by rememberSaveable { mutableStateOf(accounts.firstOrNull()?.account?.id ?: "") }
    var to by rememberSaveable { mutableStateOf(accounts.getOrNull(1)?.account?.id ?: "") }
    var amount by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    // Not saveable, so a shown transfer error disappears on a configuration change.
    var error by remember { mutableStateOf<String?>(null) }
    val amountParsed = Money.parseAmount(amount)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Transférer entre comptes") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("De", style = MaterialTheme.typography.labelMedium)
                // Each row is an independent single choice; nothing prevents picking the same
                // account in both rows.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    accounts.forEach { ab ->
                        FilterChip(
                            selected = from == ab.account.id,
                            onClick = { from = ab.account.id },
                            label = { Text(ab.account.name) },
                        )
                    }
                }
                Text("Vers", style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    accounts.forEach { ab ->
                        FilterChip(
                            selected = to == ab.account.id,
                            onClick = { to = ab.account.id },
                            label = { Text(ab.account.name) },
                        )
                    }
                }
                OutlinedTextField(
                    value = amount, onValueChange = { amount = it },
                    label = { Text("Montant (FCFA)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The note is passed on as typed, including when it is empty.
                OutlinedTextField(value = note, onValueChange = { note = it },
                    label = { Text("Note (optionnelle)") }, singleLine = true)
                Text(
                    "Un virement déplace l'argent sans changer tes dépenses ni tes revenus. " +
                        "Les frais éventuels : saisis-les comme une dépense.",
                    style = MaterialTheme.typography.bodySmall,
                )
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (amountParsed == null || amountParsed <= 0L) {
                    // Covers an empty or unparsable field as well as a parsed amount of zero or
                    // less.
                    error = "Saisis un montant."
                } else {
                    // On success the dialog closes through onDismiss; otherwise the returned
                    // message stays visible and the typed values are kept for a retry.
                    error = onTransfer(from, to, amountParsed, note)
                    if (error == null) onDismiss()
                }
            }) { Text("Valider") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

/**
 * Lets the whole row toggle the sign, not just the small checkbox.
 */
@Composable
private fun NegativeToggle(negative: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!negative) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = negative, onCheckedChange = onChange)
        Text("Solde négatif (je dois de l'argent)", style = MaterialTheme.typography.bodyMedium)
    }
}
