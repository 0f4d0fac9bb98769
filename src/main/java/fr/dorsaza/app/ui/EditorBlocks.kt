package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import fr.dorsaza.app.OperationDraft
import fr.dorsaza.app.title
import fr.dorsaza.core.Account
import fr.dorsaza.core.Category
import fr.dorsaza.core.Fund
import fr.dorsaza.core.OpType
import java.time.LocalDate
import java.time.YearMonth

/**
 * Un état dont la valeur vient de l'appelant et dont chaque écriture lui est rendue : il permet aux
 * puces d'EditorScreenContent de servir aux blocs de l'éditeur, qui reçoivent valeurs et rappels.
 */
private class Relay<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = current
        set(v) = onChange(v)

    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}

/** Un identifiant facultatif vu par les puces : null s'y lit "", et "" s'y écrit null. */
private fun idRelay(id: String?, onChange: (String?) -> Unit): MutableState<String> =
    Relay(id.orEmpty()) { onChange(it.ifEmpty { null }) }

/**
 * Le bouton « Enregistrer » du bas de l'éditeur. Le brouillon ne garde que les champs que le type
 * affiche : une valeur saisie sous un autre type puis masquée n'est pas enregistrée.
 */
@Composable
internal fun EditorSaveButton(
    opType: OpType,
    isTransfer: Boolean,
    isSaving: Boolean,
    dateEpochDay: Long,
    amountMinor: Long?,
    label: String,
    note: String,
    person: String,
    accountId: String?,
    toAccountId: String?,
    fundId: String?,
    forMonthStr: String,
    categoryId: String?,
    canSave: Boolean,
    onSave: (OperationDraft) -> Unit,
) {
    Button(
        onClick = {
            // canSave implies a positive amount.
            val amount = amountMinor ?: return@Button
            onSave(
                OperationDraft(
                    type = opType,
                    amount = amount,
                    date = LocalDate.ofEpochDay(dateEpochDay),
                    label = if (isTransfer) "" else label,
                    categoryId = if (isTransfer || isSaving || opType.isLoan) null else categoryId,
                    note = note,
                    person = if (opType.isLoan) person else "",
                    accountId = accountId,
                    toAccountId = if (isTransfer) toAccountId else null,
                    fundId = if (isSaving) fundId else null,
                    forMonth = if (opType == OpType.CONTRIBUTION) YearMonth.parse(forMonthStr) else null,
                )
            )
        },
        enabled = canSave,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .height(52.dp),
    ) { Text("Enregistrer") }
}

/** Le type de l'opération, puis le champ montant (focalisé à l'ouverture en création). */
@Composable
internal fun EditorAmountBlock(
    amountInput: String,
    amountInvalid: Boolean,
    opType: OpType,
    onAmountInputChange: (String) -> Unit,
    amountFocus: FocusRequester,
) {
    Text(opType.title(), style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        value = amountInput, onValueChange = onAmountInputChange,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(amountFocus),
        label = { AmountLabel() },
        suffix = { AmountSuffix() },
        supportingText = { AmountError(amountInvalid) },
        isError = amountInvalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
        singleLine = true,
    )
}

/**
 * Le reste du formulaire, disposé comme EditorScreenContent et avec ses puces : type, libellé,
 * personne (prêts), tontine et mois couvert (épargne), catégorie, comptes, date et note.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EditorIdentityBlock(
    isTransfer: Boolean,
    opType: OpType,
    accounts: List<Account>,
    funds: List<Fund>,
    fundId: String?,
    isSaving: Boolean,
    forMonthStr: String,
    accountId: String?,
    toAccountId: String?,
    label: String,
    note: String,
    categoryId: String?,
    categories: List<Category>,
    person: String,
    dateEpochDay: Long,
    onOpTypeChange: (OpType) -> Unit,
    onFundIdChange: (String?) -> Unit,
    onForMonthStrChange: (String) -> Unit,
    onAccountIdChange: (String?) -> Unit,
    onToAccountIdChange: (String?) -> Unit,
    onLabelChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onPersonChange: (String) -> Unit,
    onCategoryIdChange: (String?) -> Unit,
    onShowDatePickerChange: (Boolean) -> Unit,
) {
    val type = Relay(opType, onOpTypeChange)
    val isOther = opType != OpType.EXPENSE && opType != OpType.INCOME
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { TypeChips(type, isOther) }
    if (isOther) FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { TypeChipsExtra(type) }
    if (!isTransfer) OutlinedTextField(
        value = label, onValueChange = onLabelChange,
        modifier = Modifier.fillMaxWidth(), label = { LabelLabel() },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), singleLine = true,
    )
    if (opType.isLoan) {
        OutlinedTextField(
            value = person, onValueChange = onPersonChange,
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
            if (funds.isEmpty()) Text(
                "Aucune tontine : crée-la d'abord dans le menu « Tontine ».",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FundChips(funds, idRelay(fundId, onFundIdChange))
            }
            if (opType == OpType.CONTRIBUTION) {
                Text("Mois couvert", style = MaterialTheme.typography.labelLarge)
                val period = runCatching { YearMonth.parse(forMonthStr) }.getOrDefault(YearMonth.now())
                MonthStepper(period) { onForMonthStrChange(it.toString()) }
            }
        } else {
            Text("Catégorie", style = MaterialTheme.typography.labelLarge)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { CategoryChips(idRelay(categoryId, onCategoryIdChange), categories) }
        }
    } else {
        Text("De", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FromAccountChips(accounts, idRelay(accountId, onAccountIdChange))
        }
        Text("Vers", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ToAccountChips(accounts, idRelay(toAccountId, onToAccountIdChange))
        }
        if (accountId == toAccountId) Text(
            "Choisis deux comptes différents.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
        )
    }
    if (!isTransfer && accounts.isNotEmpty()) {
        Text("Compte", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AccountChips(accounts, idRelay(accountId, onAccountIdChange))
        }
    }
    // The date only changes through the picker, which EditorScreen owns.
    Text("Date", style = MaterialTheme.typography.labelLarge)
    FilterChip(
        selected = true,
        onClick = { onShowDatePickerChange(true) },
        label = { Text(dateLabel(dateEpochDay)) },
    )
    OutlinedTextField(
        value = note, onValueChange = onNoteChange,
        modifier = Modifier.fillMaxWidth(), label = { NoteLabel() },
        minLines = 2,
    )
}
