package fr.dorsaza.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.UiState
import fr.dorsaza.app.title
import fr.dorsaza.core.CategoryTotal
import fr.dorsaza.core.Money
import fr.dorsaza.core.Operation

/** Cartes de l'accueil : bilan du mois, prêts, dépenses par catégorie, ligne d'opération. */

/** Carte mise en avant, aux couleurs primaires du thème. */
@Composable
internal fun AccentCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

/** Apparition en fondu, après delayMs millisecondes. */
@Composable
internal fun Modifier.softAppear(delayMs: Int): Modifier {
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis = 300, delayMillis = delayMs),
        label = "softAppear",
    )
    return this.alpha(alpha)
}

/** Grand montant, en gras. */
@Composable
internal fun BigAmount(amount: Long) {
    Text(Money.format(amount), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
}

/** Libellé et montant sur une ligne. */
@Composable
private fun AmountLine(label: String, amount: Long, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(Money.format(amount), fontWeight = FontWeight.Bold, color = color)
    }
}

/** Bilan du mois affiché : revenus, dépenses et solde. */
@Composable
fun SummaryCard(ui: UiState) {
    val summary = ui.summary
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Ce mois-ci", style = MaterialTheme.typography.labelMedium)
            Text(
                Money.format(summary.balance),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = if (summary.balance < 0) expenseColor else incomeColor,
            )
            AmountLine("Revenus", summary.income, incomeColor)
            AmountLine("Dépenses", summary.expense, expenseColor)
        }
    }
}

/** Prêts et emprunts en cours : totaux et reste par personne. */
@Composable
fun LoansCard(ui: UiState) {
    val loans = ui.loans
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Prêts", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            AmountLine("À récupérer", loans.toRecover, incomeColor)
            AmountLine("À rembourser", loans.toRepay, expenseColor)
            // net > 0 : la personne me doit ; net < 0 : je lui dois.
            loans.people.forEach { person ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        person.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        (if (person.net > 0) "+" else "") + Money.format(person.net),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (person.net > 0) incomeColor else expenseColor,
                    )
                }
            }
        }
    }
}

/** Dépenses du mois par catégorie, avec leur part du total. */
@Composable
fun BreakdownCard(byCategory: List<CategoryTotal>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Dépenses par catégorie", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            CategoryBars(byCategory)
        }
    }
}

/** Une opération du mois : libellé, catégorie et date, montant signé ; tap = modifier. */
@Composable
fun OperationRow(op: Operation, categoryName: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                op.label.ifBlank { op.type.title() },
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "$categoryName · ${op.date.short()}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Le signe suit le sens de l'argent : + entrée, - sortie, rien pour un virement.
        val sign = op.type.cashSign
        Text(
            (if (sign > 0) "+" else if (sign < 0) "-" else "") + Money.format(op.amount),
            fontWeight = FontWeight.SemiBold,
            color = if (sign > 0) incomeColor else if (sign < 0) expenseColor else Color.Unspecified,
        )
    }
}
