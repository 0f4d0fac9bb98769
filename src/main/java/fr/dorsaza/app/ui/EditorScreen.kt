/*
 * Full-screen editor for adding or changing an operation. Each draft field lives in saveable state
 * seeded from the edited operation or from defaults, and is reset when the operation id changes.
 * Validity is derived from that state on each recomposition. Values and setters are handed down to
 * EditorAmountBlock and EditorIdentityBlock, while EditorSaveButton gets the fields together with
 * canSave. Two dialogs sit on top of the Scaffold: a date picker that converts the epoch day to
 * milliseconds and back, and a delete confirmation that is the only path to onDelete.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.OperationDraft
import fr.dorsaza.core.Account
import fr.dorsaza.core.Category
import fr.dorsaza.core.Fund
import fr.dorsaza.core.Money
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation
import java.time.LocalDate
import java.time.YearMonth

/**
 * Milliseconds in one day, used to turn the stored epoch day into the picker's millis and back;
 * for example, epoch day 19000 becomes 1,641,600,000,000 ms.
 */
private const val DAY_MILLIS = 86_400_000L

/** Plein écran d’ajout/édition. Saisie rapide : en ajout, le montant est focalisé et le
 *  clavier s’ouvre d’office. Bouton d’enregistrement collé en bas de l’écran. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    existing: Operation?,
    type: OpType?,
    defaultPerson: String?,
    categories: List<Category>,
    allCategories: List<Category>,
    accounts: List<Account>,
    funds: List<Fund>,
    onSave: (OperationDraft) -> Unit,
    onDelete: (() -> Unit)?,
    onBack: () -> Unit,
) {
    // L'état produit du brouillon survit à la rotation (rememberSaveable) ; il est réinitialisé
    // quand on change d'opération (clé = id).
    val persistKey = existing?.id
    // Precedence is the edited operation's type, then the requested type, then EXPENSE.
    var opType by rememberSaveable(persistKey) { mutableStateOf(existing?.type ?: type ?: OpType.EXPENSE) }
    // The amount is kept as raw text rather than minor units, so partial or invalid typing is
    // preserved; it starts empty when adding.
    var amountInput by rememberSaveable(persistKey) { mutableStateOf(existing?.amount?.let { Money.toInput(it) } ?: "") }
    // The date is stored as an epoch-day Long so it can be saved across rotation, and it defaults
    // to today.
    var dateEpochDay by rememberSaveable(persistKey) { mutableStateOf((existing?.date ?: LocalDate.now()).toEpochDay()) }
    var label by rememberSaveable(persistKey) { mutableStateOf(existing?.label ?: "") }
    var note by rememberSaveable(persistKey) { mutableStateOf(existing?.note ?: "") }
    // Falls back to defaultPerson, then to an empty string, which blocks saving a loan or debt
    // until a name is typed.
    var person by rememberSaveable(persistKey) { mutableStateOf(existing?.person ?: defaultPerson ?: "") }
    var categoryId by rememberSaveable(persistKey) { mutableStateOf(existing?.categoryId) }
    // The source account defaults to the first account, or null when there are no accounts.
    var accountId by rememberSaveable(persistKey) { mutableStateOf(existing?.accountId ?: accounts.firstOrNull()?.id) }
    // The destination defaults to the second account; with fewer than two accounts it starts null,
    // so a transfer cannot pass canSave until one is chosen.
    var toAccountId by rememberSaveable(persistKey) { mutableStateOf(existing?.toAccountId ?: accounts.getOrNull(1)?.id) }
    var fundId by rememberSaveable(persistKey) { mutableStateOf(existing?.fundId ?: funds.firstOrNull()?.id) }
    // Held as YearMonth text for saving and parsed back wherever it is used; it defaults to the
    // current month.
    var forMonthStr by rememberSaveable(persistKey) { mutableStateOf((existing?.forMonth ?: YearMonth.now()).toString()) }
    // Not keyed by persistKey, so an open picker stays open after rotation.
    var showDatePicker by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so an open delete confirmation is dropped on rotation.
    var confirmDelete by remember { mutableStateOf(false) }
    // The same FocusRequester is passed to the amount field, which lets the effect below focus it.
    val amountFocus = remember { FocusRequester() }

    // Focalise le champ montant à l’ouverture en création → clavier d’office.
    LaunchedEffect(Unit) { if (existing == null) amountFocus.requestFocus() }

    // Null when the text cannot be parsed.
    val amountMinor = Money.parseAmount(amountInput)
    val isTransfer = opType == OpType.TRANSFER
    val isLoanOrDebt = opType.isLoan
    val isSaving = opType.isSaving
    // Every rule must hold: a positive amount, a non-blank person for loans, two distinct non-null
    // accounts for a transfer, and a fund for savings. For example, a TRANSFER with accountId
    // equal to toAccountId gives false even with a valid amount.
    val canSave = amountMinor != null && amountMinor > 0 &&
            (!isLoanOrDebt || person.isNotBlank()) &&
            (!isTransfer || (accountId != null && toAccountId != null && accountId != toAccountId)) &&
            (!isSaving || fundId != null)
    // Saisie non vide mais illisible ou nulle.
    val amountInvalid = amountInput.isNotBlank() && (amountMinor == null || amountMinor == 0L)
    // Une catégorie supprimée reste proposée si l’opération éditée l’utilise encore.
    val visibleCategories = categories + allCategories.filter { it.deleted && it.id == existing?.categoryId }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (existing == null) "Ajouter une opération" else "Modifier l’opération") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The close button calls onBack directly, without saving the draft.
                        Icon(Icons.Filled.Close, contentDescription = "Fermer")
                    }
                },
                actions = {
                    if (onDelete != null) {
                        // The delete button only opens the confirmation, and it is shown only when
                        // a delete callback exists (editing).
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Supprimer")
                        }
                    }
                },
            )
        },
        bottomBar = {
            // Bouton collé en bas, au-dessus de la barre de navigation et du clavier (ime).
            Surface(
                modifier = Modifier.navigationBarsPadding().imePadding(),
                shadowElevation = 6.dp,
                color = MaterialTheme.colorScheme.background,
            ) {
                // Receives every draft field plus canSave; turning them into an OperationDraft and
                // calling onSave is left to this composable.
                EditorSaveButton(
                    opType = opType,
                    isTransfer = isTransfer,
                    isSaving = isSaving,
                    dateEpochDay = dateEpochDay,
                    amountMinor = amountMinor,
                    label = label,
                    note = note,
                    person = person,
                    accountId = accountId,
                    toAccountId = toAccountId,
                    fundId = fundId,
                    forMonthStr = forMonthStr,
                    categoryId = categoryId,
                    canSave = canSave,
                    onSave = onSave,
                )
            }
        },
    ) { padding ->
        // Corps scrollable au-dessus du bouton fixe.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Champ montant, focalisé à l’ouverture en création.
            EditorAmountBlock(
                amountInput = amountInput,
                amountInvalid = amountInvalid,
                opType = opType,
                onAmountInputChange = { amountInput = it },
                amountFocus = amountFocus,
            )

            // Gets visibleCategories, not categories, so a deleted category in use can still be
            // shown and kept.
            EditorIdentityBlock(
                isTransfer = isTransfer,
                opType = opType,
                accounts = accounts,
                funds = funds,
                fundId = fundId,
                isSaving = isSaving,
                forMonthStr = forMonthStr,
                accountId = accountId,
                toAccountId = toAccountId,
                label = label,
                note = note,
                categoryId = categoryId,
                categories = visibleCategories,
                person = person,
                dateEpochDay = dateEpochDay,
                onOpTypeChange = { opType = it },
                onFundIdChange = { fundId = it },
                onForMonthStrChange = { forMonthStr = it },
                onAccountIdChange = { accountId = it },
                onToAccountIdChange = { toAccountId = it },
                onLabelChange = { label = it },
                onNoteChange = { note = it },
                onPersonChange = { person = it },
                onCategoryIdChange = { categoryId = it },
                onShowDatePickerChange = { showDatePicker = it },
            )
        }
    }

    if (showDatePicker) {
        // The initial selection is midnight UTC of the stored day, epoch day × DAY_MILLIS.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = dateEpochDay * DAY_MILLIS)
        // Confirming with no selected date leaves dateEpochDay unchanged. floorDiv maps −1 ms to
        // day −1, where plain division would give day 0.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    // floorDiv : exact même pour les dates antérieures à 1970 (millis négatifs).
                    pickerState.selectedDateMillis?.let { dateEpochDay = Math.floorDiv(it, DAY_MILLIS) }
                    showDatePicker = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Annuler") } },
        ) { DatePicker(state = pickerState) }
    }

    // Also checks onDelete, so the dialog never shows without a callback. Confirming closes the
    // dialog before calling onDelete.
    if (confirmDelete && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Supprimer cette opération ?") },
            text = { Text("Cette action est définitive.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler") } },
        )
    }
}
