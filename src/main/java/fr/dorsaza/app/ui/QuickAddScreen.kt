/*
 * Builds a keypad screen for entering one expense or income with an optional category and an
 * account, then passes the entry to onSave. The amount is a digit string edited by press and
 * parsed to a Long on each recomposition. Type, category and account are kept in rememberSaveable
 * state. Switching type reloads the category from lastCategoryId, filtered by validCategory so
 * only ids present in categories remain. Saving stays disabled until the amount is positive and an
 * account id is set.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.dorsaza.core.AccountBalance
import fr.dorsaza.core.Category
import fr.dorsaza.core.Money
import fr.dorsaza.core.OpType

/**
 * Reads categories, accounts and the last used category through its parameters. Reports the entry
 * through onSave as type, amount, category id or null, and account id.
 */
@Composable
fun QuickAddScreen(
    initialType: OpType,
    categories: List<Category>,
    accounts: List<AccountBalance>,
    initialAccountId: String?,
    lastCategoryId: (OpType) -> String?,
    contentPadding: PaddingValues,
    onSave: (OpType, Long, String?, String) -> Unit,
    onMoreOptions: () -> Unit,
) {
    // Type is saved as the enum name and restored with valueOf; any initialType other than INCOME
    // starts the screen on EXPENSE.
    var type by rememberSaveable { mutableStateOf(if (initialType == OpType.INCOME) "INCOME" else "EXPENSE") }
    var amount by rememberSaveable { mutableStateOf("") }
    // Starts on the category last used for the starting type, or null if that id is not among
    // categories.
    var category by rememberSaveable {
        mutableStateOf(validCategory(categories, lastCategoryId(OpType.valueOf(type))))
    }
    // Falls back to the first account when initialAccountId is null or not listed. Falls back to
    // an empty string when accounts is empty, which keeps the save button disabled.
    var account by rememberSaveable {
        mutableStateOf(initialAccountId?.takeIf { id -> accounts.any { it.account.id == id } } ?: accounts.firstOrNull()?.account?.id.orEmpty())
    }

    val opType = OpType.valueOf(type)
    // An empty amount reads as 0. press keeps at most 12 digits (9 digits plus "000"), so the
    // parse fits in a Long.
    val value = amount.toLongOrNull() ?: 0L

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = contentPadding.calculateTopPadding())
            .padding(start = 16.dp, end = 16.dp, bottom = contentPadding.calculateBottomPadding() + 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each type chip also replaces the category with the one last used for the new type,
            // or null if it is no longer listed.
            FilterChip(
                selected = opType == OpType.EXPENSE,
                onClick = {
                    type = OpType.EXPENSE.name
                    category = validCategory(categories, lastCategoryId(OpType.EXPENSE))
                },
                label = { Text("Dépense") },
            )
            FilterChip(
                selected = opType == OpType.INCOME,
                onClick = {
                    type = OpType.INCOME.name
                    category = validCategory(categories, lastCategoryId(OpType.INCOME))
                },
                label = { Text("Revenu") },
            )
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onMoreOptions) { Text("Autres options") }
        }

        // The weight gives the amount display all vertical space left by the other rows, with 48dp
        // as a floor.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = Money.format(value),
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // With a single account the chips are hidden, since the fallback above already selected
        // it.
        if (accounts.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                accounts.forEach { balance ->
                    FilterChip(
                        selected = account == balance.account.id,
                        onClick = { account = balance.account.id },
                        label = { Text(balance.account.name) },
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the selected chip clears it, so the entry can be saved with a null category.
            categories.forEach { item ->
                FilterChip(
                    selected = category == item.id,
                    onClick = { category = if (category == item.id) null else item.id },
                    label = { Text(item.name) },
                )
            }
        }

        // The last row has "000", which appends three zeros in one press, and the delete key
        // marked by DELETE_KEY.
        val rows = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("000", "0", DELETE_KEY),
        )
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEach { key ->
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp)
                            .clickable { press(amount, key) { amount = it } }
                            .semantics {
                                // Only the delete card gets a spoken label; its icon has a null
                                // description, so the label is not read twice.
                                if (key == DELETE_KEY) contentDescription = "Effacer le dernier chiffre"
                            },
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            if (key == DELETE_KEY) Icon(BanIcons.backspace, contentDescription = null)
                            else Text(key, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // For example, an empty amount gives 0 and disables the button, while "1500" with an
        // account set enables it. A category is not required.
        val canSave = value > 0L && account.isNotEmpty()
        Button(
            onClick = { onSave(opType, value, category, account) },
            enabled = canSave,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) { Text("Ajouter") }
    }
}

/**
 * Returns categoryId only when some category has that id; both a null id and an unknown id give
 * null.
 */
private fun validCategory(categories: List<Category>, categoryId: String?): String? =
    categoryId?.takeIf { id -> categories.any { it.id == id } }

private const val DELETE_KEY = "<"

// Removes the last digit, or appends the key while the amount has fewer than 10 digits, dropping leading zeros.
private fun press(amount: String, key: String, update: (String) -> Unit) {
    // Zeros are trimmed after appending: "0" or "000" on an empty amount leaves it empty, and "12"
    // plus "000" gives "12000". The length check runs before appending, so "000" on 9 digits gives
    // 12 digits.
    val next = if (key == DELETE_KEY) amount.dropLast(1) else if (amount.length >= 10) amount else (amount + key).trimStart('0')
    update(next)
}
