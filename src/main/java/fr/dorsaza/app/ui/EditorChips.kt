package fr.dorsaza.app.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.dorsaza.app.personQuestion
import fr.dorsaza.app.title
import fr.dorsaza.core.Account
import fr.dorsaza.core.Category
import fr.dorsaza.core.Fund
import fr.dorsaza.core.Money
import fr.dorsaza.core.OpType
import fr.dorsaza.core.categoryDisplayName
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Puces et libellés du formulaire d'opération (EditorScreenContent et les blocs de l'éditeur). */

/** Les types rangés sous « Autre » : prêts, remboursements, virement, épargne. */
private val EXTRA_TYPES = OpType.entries.filter { it != OpType.EXPENSE && it != OpType.INCOME }

private val fullDate = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)

/** Date complète d'un jour compté depuis l'epoch, par exemple « 5 mars 2024 ». */
internal fun dateLabel(epochDay: Long): String = fullDate.format(LocalDate.ofEpochDay(epochDay))

/** Dépense, Revenu, puis « Autre », qui choisit le premier des autres types et ouvre leur rangée. */
@Composable
internal fun TypeChips(type: MutableState<OpType>, isOther: Boolean) {
    TypeChip(type, OpType.EXPENSE)
    TypeChip(type, OpType.INCOME)
    FilterChip(
        selected = isOther,
        onClick = { if (!isOther) type.value = EXTRA_TYPES.first() },
        label = { Text("Autre") },
    )
}

/** La rangée des autres types. */
@Composable
internal fun TypeChipsExtra(type: MutableState<OpType>) {
    EXTRA_TYPES.forEach { TypeChip(type, it) }
}

@Composable
private fun TypeChip(type: MutableState<OpType>, value: OpType) {
    FilterChip(selected = type.value == value, onClick = { type.value = value }, label = { Text(value.title()) })
}

@Composable
internal fun AmountLabel() {
    Text("Montant")
}

@Composable
internal fun AmountSuffix() {
    Text(Money.SYMBOL)
}

/** Rien tant que la saisie est lisible. */
@Composable
internal fun AmountError(invalid: Boolean) {
    if (invalid) Text("Montant invalide")
}

@Composable
internal fun LabelLabel() {
    Text("Libellé (facultatif)")
}

/** La question posée selon le type, par exemple « À qui as-tu prêté ? ». */
@Composable
internal fun PersonLabel(type: MutableState<OpType>) {
    Text(type.value.personQuestion())
}

@Composable
internal fun NoteLabel() {
    Text("Note (facultatif)")
}

/** Une puce par tontine ou épargne. */
@Composable
internal fun FundChips(funds: List<Fund>, fundId: MutableState<String>) {
    funds.forEach { IdChip(it.id, it.name, fundId) }
}

/** Une puce par catégorie ; toucher la catégorie choisie la retire (id vide). */
@Composable
internal fun CategoryChips(categoryId: MutableState<String>, categories: List<Category>) {
    categories.forEach { category ->
        FilterChip(
            selected = categoryId.value == category.id,
            onClick = { categoryId.value = if (categoryId.value == category.id) "" else category.id },
            label = { Text(categoryDisplayName(categories, category.id)) },
        )
    }
}

/** Une puce par compte. */
@Composable
internal fun AccountChips(accounts: List<Account>, accountId: MutableState<String>) {
    accounts.forEach { IdChip(it.id, it.name, accountId) }
}

/** Le compte débité d'un virement. */
@Composable
internal fun FromAccountChips(accounts: List<Account>, accountId: MutableState<String>) {
    AccountChips(accounts, accountId)
}

/** Le compte crédité d'un virement. */
@Composable
internal fun ToAccountChips(accounts: List<Account>, toAccountId: MutableState<String>) {
    AccountChips(accounts, toAccountId)
}

@Composable
private fun IdChip(id: String, name: String, selectedId: MutableState<String>) {
    FilterChip(selected = selectedId.value == id, onClick = { selectedId.value = id }, label = { Text(name) })
}

/** Aujourd'hui, hier, ou une autre date choisie dans le calendrier. */
@Composable
internal fun DateChips(today: Long, epochDay: MutableState<Long>, older: Boolean, showDatePicker: MutableState<Boolean>) {
    FilterChip(selected = epochDay.value == today, onClick = { epochDay.value = today }, label = { Text("Aujourd'hui") })
    FilterChip(selected = epochDay.value == today - 1, onClick = { epochDay.value = today - 1 }, label = { Text("Hier") })
    FilterChip(
        selected = older,
        onClick = { showDatePicker.value = true },
        label = { Text(if (older) dateLabel(epochDay.value) else "Autre date…") },
    )
}
