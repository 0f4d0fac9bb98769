/*
 * Renders the operation editor as one scrolling form whose middle section changes with the
 * selected operation type and the transfer flag. Every editable value is a MutableState owned by
 * the caller. The fields and chip rows write straight into that state, so recomposition redraws
 * the form on each change and the caller reads the latest values when saving. Checks such as
 * amountInvalid arrive ready-made, and the amount field takes the focus requester passed in.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import fr.dorsaza.core.Account
import fr.dorsaza.core.Category
import fr.dorsaza.core.Fund
import fr.dorsaza.core.OpType
import java.time.LocalDate
import java.time.YearMonth

/**
 * isTransfer and isSaving come in as separate flags rather than being derived from type here, so
 * the caller decides which types count as transfers or savings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EditorScreenContent(
    inner: PaddingValues,
    focus: FocusRequester,
    amount: MutableState<String>,
    amountInvalid: Boolean,
    isTransfer: Boolean,
    label: MutableState<String>,
    type: MutableState<OpType>,
    person: MutableState<String>,
    isSaving: Boolean,
    funds: List<Fund>,
    fundId: MutableState<String>,
    forMonth: MutableState<String>,
    accounts: List<Account>,
    accountId: MutableState<String>,
    toAccountId: MutableState<String>,
    shownCategories: List<Category>,
    categoryId: MutableState<String>,
    epochDay: MutableState<Long>,
    showDatePicker: MutableState<Boolean>,
    note: MutableState<String>,
) {
    // padding(inner) comes before verticalScroll, so the scaffold insets stay outside the
    // scrolling area, while the 16.dp margin sits inside it and scrolls with the content.
    Column(
        modifier = Modifier
            .padding(inner)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // isOther is true for any type other than expense and income. It is given to TypeChips and
        // also opens a second chip row, so a selected extra type such as CONTRIBUTION keeps its
        // row visible.
        val isOther = type.value != OpType.EXPENSE && type.value != OpType.INCOME
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { TypeChips(type, isOther) }
        if (isOther) FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { TypeChipsExtra(type) }
        // The Number keyboard is only a hint, so the text is kept exactly as typed. Parsing is
        // left to the caller, which reports failure through amountInvalid for both the error
        // colour and the supporting text.
        OutlinedTextField(
            value = amount.value, onValueChange = { amount.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus),
            label = { AmountLabel() },
            suffix = { AmountSuffix() },
            supportingText = { AmountError(amountInvalid) },
            isError = amountInvalid,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            singleLine = true,
        )
        if (!isTransfer) OutlinedTextField(
            value = label.value, onValueChange = { label.value = it },
            modifier = Modifier.fillMaxWidth(), label = { LabelLabel() },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), singleLine = true,
        )
        // The loan test runs before the transfer test, so a loan type always gets the person field
        // and never shows fund or category chips.
        if (type.value.isLoan) {
            OutlinedTextField(
                value = person.value, onValueChange = { person.value = it },
                modifier = Modifier.fillMaxWidth(), label = { PersonLabel(type) },
                singleLine = true,
            )
            Text(
                "Un prêt ou un emprunt n'est ni une dépense ni un revenu : " +
                    "il est suivi dans « Dettes ».",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (!isTransfer) {
            if (isSaving) {
                Text("Tontine ou épargne", style = MaterialTheme.typography.labelLarge)
                // With no funds, the warning appears but the empty chip row is still laid out, and
                // fundId is left as it was.
                if (funds.isEmpty()) Text(
                    "Aucune tontine : crée-la d'abord dans le menu « Tontine ».",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FundChips(funds, fundId)
                }
                if (type.value == OpType.CONTRIBUTION) {
                    Text("Mois couvert", style = MaterialTheme.typography.labelLarge)
                    // forMonth is held as text in YearMonth form. If it fails to parse, the
                    // current month is shown, but forMonth itself stays unchanged until the
                    // stepper writes a new value back.
                    val period = runCatching { YearMonth.parse(forMonth.value) }
                        .getOrDefault(YearMonth.now())
                    MonthStepper(period) { forMonth.value = it.toString() }
                }
            } else {
                Text("Catégorie", style = MaterialTheme.typography.labelLarge)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) { CategoryChips(categoryId, shownCategories) }
            }
        } else {
            // Sur un virement, on choisit les deux comptes.
            Text("De", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FromAccountChips(accounts, accountId)
            }
            Text("Vers", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ToAccountChips(accounts, toAccountId)
            }
            // The two ids are compared as plain strings, and a match only shows the warning; it
            // does not block either choice.
            if (accountId.value == toAccountId.value) Text(
                "Choisis deux comptes différents.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
            )
        }
        // For non-transfers, the account row appears only when accounts exist; otherwise accountId
        // is not touched.
        if (!isTransfer && accounts.isNotEmpty()) {
            Text("Compte", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AccountChips(accounts, accountId)
            }
        }
        Text("Date", style = MaterialTheme.typography.labelLarge)
        // today is recomputed on every recomposition as a count of epoch days.
        val today = LocalDate.now().toEpochDay()
        // older is true when the chosen day is neither today nor yesterday. For example, with
        // today at 19000, an epochDay of 18998 gives true and 18999 gives false. DateChips
        // receives it along with showDatePicker.
        val older = epochDay.value != today && epochDay.value != today - 1
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { DateChips(today, epochDay, older, showDatePicker) }
        // The note field allows several lines and sets no IME action, unlike the single-line
        // fields above it.
        OutlinedTextField(
            value = note.value, onValueChange = { note.value = it },
            modifier = Modifier.fillMaxWidth(), label = { NoteLabel() },
            minLines = 2,
        )
    }
}
