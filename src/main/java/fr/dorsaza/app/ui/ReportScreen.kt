/*
 * Builds a report screen for either one month or one whole year, reading totals from ui.document.
 * The selected mode and month are kept as saveable state. The month is stored as text and parsed
 * back to a YearMonth on each composition. Current and previous totals are memoized with remember,
 * keyed on the document and the selection. They then feed a fixed sequence of list items: mode
 * switch, date stepper, summary, percent changes, either a twelve-month chart or category bars,
 * the balance and a note. Stepper and switch callbacks only write yearMode or monthText, and that
 * write is what triggers recomputation.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.UiState
import fr.dorsaza.core.monthReport
import fr.dorsaza.core.percentChange
import fr.dorsaza.core.yearReport
import java.time.YearMonth

// ───────────────────────────────────────────────────────────────────────────────
// Rapport simple (mensuel / annuel)
// ───────────────────────────────────────────────────────────────────────────────

@Composable
fun ReportScreen(ui: UiState, contentPadding: PaddingValues) {
    // rememberSaveable keeps the chosen scope across activity recreation; false means monthly.
    var yearMode by rememberSaveable { mutableStateOf(false) }
    // The month is saved as YearMonth's ISO text, for example "2024-03", so a plain String is all
    // rememberSaveable has to store.
    var monthText by rememberSaveable { mutableStateOf(YearMonth.from(ui.today).toString()) }
    // Text that fails to parse falls back to the month containing ui.today instead of throwing.
    val month = runCatching { YearMonth.parse(monthText) }.getOrDefault(YearMonth.from(ui.today))

    // In year mode only the year total is kept, so current is read with the same fields (income,
    // expense, byCategory) in both modes.
    val current = remember(ui.document, month, yearMode) {
        if (yearMode) yearReport(ui.document, month.year).total else monthReport(ui.document, month)
    }
    // The previous period is the year before or the month before; for example 2024-01 gives
    // 2023-12, and year 2024 gives 2023.
    val previous = remember(ui.document, month, yearMode) {
        if (yearMode) yearReport(ui.document, month.year - 1).total else monthReport(ui.document, month.minusMonths(1))
    }
    // Keyed on month.year rather than month, so stepping between months of the same year does not
    // rebuild the yearly breakdown; it stays null in monthly mode.
    val yearBreakdown = remember(ui.document, month.year, yearMode) {
        if (yearMode) yearReport(ui.document, month.year) else null
    }
    val periodLabel = if (yearMode) month.year.toString() else month.title()

    ListScreen(contentPadding) {
        // ── Type de période ───────────────────────────────────────────────────
        item {
            SectionCard(title = "Période du rapport", subtitle = "Choisissez la portée du rapport") {
                // Index 0 is monthly and index 1 is annual; selectedIndex below is derived from
                // yearMode with the same ordering.
                val items = listOf("Mensuel" to { yearMode = false }, "Annuel" to { yearMode = true })
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SegmentedControl(
                        items = items,
                        selectedIndex = if (yearMode) 1 else 0,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Text(
                    if (yearMode) "Le rapport couvre toute l'année sélectionnée."
                    else "Le rapport couvre le mois sélectionné.",
                    color = Muted, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // ── Sélecteur de date ────────────────────────────────────────────────
        item {
            SectionCard(title = "Date de référence", subtitle = null) {
                if (yearMode) {
                    // Year steps move the month by twelve so the month of the year is kept;
                    // 2024-03 goes back to 2023-03, and switching to monthly returns to that
                    // month.
                    YearStepper(
                        year = month.year, canGoBack = true, canNext = true,
                        onBack = { monthText = month.minusMonths(12).toString() },
                        onNext = { monthText = month.plusMonths(12).toString() },
                    )
                } else {
                    // Each step writes a new ISO string into monthText, which changes month and
                    // re-keys the remembered reports above.
                    MonthStepper(
                        label = periodLabel, canNext = true,
                        onBack = { monthText = month.minusMonths(1).toString() },
                        onNext = { monthText = month.plusMonths(1).toString() },
                    )
                }
                Text("Rapport généré pour : $periodLabel", color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // ── Synthèse ─────────────────────────────────────────────────────────
        item {
            SectionCard(title = if (yearMode) "Synthèse de l'année" else "Synthèse du mois", subtitle = null) {
                SummaryGrid(current)
            }
        }

        // ── Évolution par rapport à la période précédente ────────────────────
        val deltas = listOfNotNull(
            trend("Revenus", current.income, previous.income),
            trend("Dépenses", current.expense, previous.expense),
        )
        // trend returns null when no percentage can be computed, and listOfNotNull drops those;
        // the card appears only if at least one line survives.
        if (deltas.isNotEmpty()) {
            item {
                GhostCard { deltas.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium, color = Muted) } }
            }
        }

        // ── Évolution (année) ──────────────────────────────────────────────
        if (yearBreakdown != null) {
            // In year mode the chart replaces the category bars. In monthly mode the category card
            // is shown only when byCategory has entries, otherwise neither card appears.
            item {
                SectionCard(title = "Évolution des mois", subtitle = null) {
                    YearChart(yearBreakdown.months)
                    GhostCard {
                        MonthBars(yearBreakdown.months)
                    }
                }
            }
        } else if (current.byCategory.isNotEmpty()) {
            item {
                SectionCard(title = "Répartition par catégorie", subtitle = null) {
                    CategoryBars(current.byCategory)
                }
            }
        }

        // ── Solde ─────────────────────────────────────────────────────────────
        item {
            SectionCard(title = "Solde de la période", subtitle = null) {
                // The balance is income minus expense, so it is negative when spending exceeds
                // income.
                Text(amountText(current.income - current.expense), style = MaterialTheme.typography.bodyMedium)
            }
        }

        // ── Note ──────────────────────────────────────────────────────────────
        item {
            Text(
                "Les écarts sont calculés par rapport à la période précédente.",
                color = Muted, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// Texte d'évolution en pourcentage, ou null si la variation n'est pas calculable.
private fun trend(label: String, current: Long, previous: Long): String? {
    // A null from percentChange hides this line entirely.
    val ch = percentChange(current, previous) ?: return null
    // Only non-negative values get an explicit plus, because a negative number already prints its
    // minus. For example 12 gives "+12 %", 0 gives "+0 %" and -5 gives "-5 %".
    val sign = if (ch >= 0) "+" else ""
    return "$label : ${sign}${ch} % par rapport à la période précédente"
}

@Composable private fun YearChart(months: List<fr.dorsaza.core.MonthTotals>) {
    // All bars share one scale: the largest income or expense across the months, floored at 1 so
    // the division below never uses zero, even when every month is empty.
    val max = (months.maxOfOrNull { maxOf(it.income, it.expense) } ?: 0L).coerceAtLeast(1L)
    // Each initial sits in an equally weighted cell, so the labels line up with the bar groups
    // when months has twelve entries.
    val labels = listOf("J", "F", "M", "A", "M", "J", "J", "A", "S", "O", "N", "D")
    // This flag is plain remember state, so it starts false whenever YearChart enters composition
    // and the bars grow again.
    var animated by remember { mutableStateOf(false) }
    // The effect runs once per entry into composition. It flips the target to 1, and
    // animateFloatAsState then eases progress from 0 to 1 over 700 ms.
    androidx.compose.runtime.LaunchedEffect(Unit) { animated = true }
    val animationProgress by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (animated) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(700, easing = androidx.compose.animation.core.FastOutSlowInEasing),
        label = "barres",
    )
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            LegendDot(MaterialTheme.colorScheme.primary, "Revenus")
            LegendDot(MaterialTheme.colorScheme.onSurface, "Dépenses")
        }
        Row(
            Modifier.fillMaxWidth().height(CHART_HEIGHT),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            months.forEach { month ->
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The bar height in dp is CHART_HEIGHT scaled by income over max. For example,
                    // income 500 with max 1000 gives 75 dp at full progress. The 3 dp floor keeps
                    // zero months visible as a stub.
                    val vIncome = CHART_HEIGHT.value * (month.income.toFloat() / max)
                    Box(
                        Modifier.weight(1f).height((vIncome.dp * animationProgress).coerceAtLeast(3.dp))
                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
                            .background(MaterialTheme.colorScheme.primary)
                    )
                    // Expense uses the same max as income, so the two bars in a group are directly
                    // comparable.
                    val vExpense = CHART_HEIGHT.value * (month.expense.toFloat() / max)
                    Box(
                        Modifier.weight(1f).height((vExpense.dp * animationProgress).coerceAtLeast(3.dp))
                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
                            .background(MaterialTheme.colorScheme.onSurface)
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights with the same 4 dp spacing as the bar row keep each letter centered
            // under its month.
            labels.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center, modifier = Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        // The swatch colour matches the bar colour passed in, so the legend pairs each series with
        // its bars.
        Box(Modifier.width(10.dp).height(10.dp).clip(RoundedCornerShape(3.dp)).background(color))
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Used both as the row height and as the full-scale bar height, so the month holding max fills the
 * chart exactly.
 */
private val CHART_HEIGHT = 150.dp
