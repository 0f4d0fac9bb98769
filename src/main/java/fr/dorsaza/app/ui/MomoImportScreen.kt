/*
 * Draws the SMS import screen as one scrolling list built from a MomoImportState. It keeps no
 * import data of its own: every action (analysing pasted text, picking a file, changing the
 * period, choosing for a contact, importing, clearing, closing the notice, going back) goes out
 * through a callback, so the screen changes only when it is given a new state. From top to bottom
 * the list shows the notice, the add card, the progress bar while busy, the batch sections and
 * then the unrecognized messages. The batch sections are the stats, contacts, preview, period and
 * action buttons. The only local state is UI state held in rememberSaveable inside the cards: the
 * pasted text, the field error, and the help, expand and copied flags.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.MomoImportState
import fr.dorsaza.app.MomoNotice
import fr.dorsaza.app.NoticeKind
import fr.dorsaza.app.title
import fr.dorsaza.core.ImportedOperation
import fr.dorsaza.core.MomoChoice
import fr.dorsaza.core.MomoContact
import fr.dorsaza.core.MomoDirection
import fr.dorsaza.core.Money

// Nombre d'opérations montrées dans l'aperçu.
private const val PREVIEW_LIMIT = 40

/**
 * Écran « Importer MoMo » : l'utilisatrice transmet des SMS à Ban, voit le bilan de
 * l'analyse et ses correspondants regroupés, fait un choix pour chacun, choisit la
 * période, puis importe.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomoImportScreen(
    state: MomoImportState,
    onAnalyzeText: (String) -> Unit,
    onPickFile: () -> Unit,
    onPeriod: (Int) -> Unit,
    onChoice: (MomoContact, MomoChoice) -> Unit,
    onImport: () -> Unit,
    onClear: () -> Unit,
    onDismissNotice: () -> Unit,
    onBack: () -> Unit,
) {
    // The LazyColumn gets the Scaffold's inner padding so that the first item is not drawn under
    // the top app bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Importer MoMo") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Retour") } },
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.padding(inner).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The notice comes first so that the result of the last action is the first thing
            // seen; it stays until onDismissNotice is handled and a state without it arrives.
            state.notice?.let { notice ->
                item { NoticeCard(notice, onDismissNotice) }
            }

            // The add card is always present, even with no batch, because it is the only way to
            // start an analysis.
            item { AddCard(state.busy, onAnalyzeText, onPickFile) }

            // The progress bar depends only on busy. While busy is true the add card disables its
            // own buttons, so no second analysis can start from it.
            if (state.busy) {
                item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            }

            // Stats, contacts, preview, period and the Effacer/Importer buttons only make sense
            // for an analysed batch, so all of them hang on hasBatch.
            if (state.hasBatch) {
                item { StatsCard(state) }

                if (state.contacts.isNotEmpty()) {
                    item {
                        Text(
                            "Personnes",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    // Each lazy key joins the direction and the contact key, so the same contact
                    // key can appear once as received and once as sent without a collision;
                    // Compose rejects duplicate keys in a lazy list. Example: a key k gives "IN|k"
                    // and a separate entry for the other direction.
                    items(
                        state.contacts,
                        key = { contact -> "${contact.direction}|${contact.key}" },
                    ) { contact -> ContactCard(contact, onChoice) }
                }

                if (state.operations.isNotEmpty()) {
                    item {
                        Text(
                            "Aperçu",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    // At most PREVIEW_LIMIT rows are drawn. Because op.id is the lazy key, ids
                    // must be unique within the rows shown.
                    items(
                        state.operations.take(PREVIEW_LIMIT),
                        key = { op -> op.id },
                    ) { op -> PreviewRow(op) }
                    // Example: with 55 operations, 40 rows are drawn and this line reads "+ 15
                    // autre(s) opération(s)"; with exactly 40 it is not shown.
                    if (state.operations.size > PREVIEW_LIMIT) {
                        item {
                            Text(
                                "+ ${state.operations.size - PREVIEW_LIMIT} autre(s) opération(s)",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // The period picker sits after the preview and before the buttons, so the chosen
                // period is visible when Importer is pressed; the screen itself passes no period
                // to onImport.
                item { PeriodRow(state.periodDays, onPeriod) }

                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Both buttons get weight(1f), so they share the row width equally
                        // whatever their labels.
                        OutlinedButton(onClick = onClear, modifier = Modifier.weight(1f)) {
                            Text("Effacer")
                        }
                        Button(
                            onClick = onImport,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text("Importer")
                        }
                    }
                }
            }

            // This block is outside the hasBatch check, so unrecognized messages are listed even
            // when the analysis produced no batch.
            if (state.unrecognized.isNotEmpty()) {
                item { UnrecognizedCard(state.unrecognized) }
            }
        }
    }
}

@Composable
private fun NoticeCard(notice: MomoNotice, onDismiss: () -> Unit) {
    // Used as an expression, this when must cover every NoticeKind. Adding a kind therefore fails
    // to compile until it is given colours here.
    val colors = when (notice.kind) {
        NoticeKind.ERROR ->
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            )
        NoticeKind.SUCCESS ->
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        NoticeKind.INFO ->
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
    }
    Card(Modifier.fillMaxWidth(), colors = colors) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(notice.text, style = MaterialTheme.typography.titleSmall)
            // The hint line is optional; with a null hint the card shows only the main text and
            // the close button.
            notice.hint?.let { hint ->
                Text(hint, style = MaterialTheme.typography.bodyMedium)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("Fermer") }
            }
        }
    }
}

/**
 * La carte d'ajout des SMS : collage direct ou choix d'un fichier de sauvegarde,
 * avec un mode d'emploi dépliable.
 */
@Composable
private fun AddCard(
    busy: Boolean,
    onAnalyzeText: (String) -> Unit,
    onPickFile: () -> Unit,
) {
    // The clipboard is read only when Coller is pressed, never while composing, so nothing is read
    // without a tap.
    val clipboard = LocalClipboardManager.current
    // rememberSaveable keeps the draft text and the error message across configuration changes
    // such as rotation, so a half-pasted SMS is not lost.
    var pasted by rememberSaveable { mutableStateOf("") }
    var fieldError by rememberSaveable { mutableStateOf<String?>(null) }
    var showHelp by rememberSaveable { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Ajouter des SMS",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Aucune permission n'est nécessaire : tu choisis toi-même les SMS à transmettre à Ban.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Any edit clears the error at once. The error shows both as supporting text and as
            // the field's error state, because both read the same fieldError.
            OutlinedTextField(
                value = pasted,
                onValueChange = {
                    pasted = it
                    fieldError = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("SMS MoMo") },
                supportingText = { fieldError?.let { Text(it) } },
                isError = fieldError != null,
                maxLines = 8,
                minLines = 3,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Coller replaces the field with the clipboard text rather than appending to it. A
                // missing or whitespace-only clipboard leaves the field as it is and shows an
                // error instead.
                OutlinedButton(
                    onClick = {
                        val clip = clipboard.getText()?.text.orEmpty()
                        if (clip.isBlank()) {
                            fieldError = "Le presse-papiers est vide : copie d'abord un SMS."
                        } else {
                            pasted = clip
                            fieldError = null
                        }
                    },
                    enabled = !busy,
                ) { Text("Coller") }
                // Analyser refuses blank or whitespace-only input with an inline error. Otherwise
                // the whole text, which may hold several SMS, goes to onAnalyzeText as is.
                Button(
                    onClick = {
                        if (pasted.isBlank()) {
                            fieldError = "Colle d'abord un SMS MoMo."
                        } else {
                            onAnalyzeText(pasted)
                            // The field is cleared right after the hand-off, so pressing Analyser
                            // again does not send the same text twice; a later paste starts from
                            // empty.
                            pasted = ""
                        }
                    },
                    enabled = !busy,
                ) { Text("Analyser") }
            }
            HorizontalDivider()
            // File picking is left wholly to onPickFile. Like the other actions it is disabled
            // while busy.
            OutlinedButton(
                onClick = onPickFile,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text("Choisir un fichier de sauvegarde") }
            // The help toggle is saved state too, so an open help section stays open after
            // rotation.
            TextButton(onClick = { showHelp = !showHelp }) {
                Text(if (showHelp) "Masquer l'aide" else "Comment faire ?")
            }
            if (showHelp) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "• Depuis Messages : appui long sur un SMS MoMo → ⋮ → Partager → Ban. Répète pour d'autres SMS : ils s'additionnent.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "• Ou appui long → Copier, puis « Coller » ci-dessus. Tu peux coller plusieurs SMS d'un coup.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "• Pour tout l'historique : installe « SMS Backup & Restore » (Play Store), sauvegarde seulement la conversation « MobileMoney » (format XML), puis choisis le fichier ici.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Le bilan de l'analyse : SMS examinés, reconnus, sans intérêt et non reconnus, ceux
 * déjà importés, et le solde MoMo annoncé par le dernier SMS s'il est connu.
 */
@Composable
private fun StatsCard(state: MomoImportState) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The ignored and unrecognized parts appear only when non-zero. Example: total 12,
            // recognized 9, ignored 0, unrecognized 3 gives "12 SMS examinés · 9 reconnus · 3 non
            // reconnus".
            Text(
                "${state.stats.total} SMS examinés · ${state.stats.recognized} reconnus" +
                    (if (state.stats.ignored > 0) " · ${state.stats.ignored} sans intérêt" else "") +
                    (if (state.stats.unrecognized > 0) " · ${state.stats.unrecognized} non reconnus" else ""),
                style = MaterialTheme.typography.bodyMedium,
            )
            // alreadyImported is reported separately and only when above zero, which tells the
            // user why fewer operations may appear than were recognized.
            if (state.alreadyImported > 0) {
                Text(
                    "${state.alreadyImported} déjà importé(s) auparavant, ignoré(s).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // With a null balance the line is skipped. Otherwise the amount goes through
            // Money.format and the timestamp through display.
            state.balance?.let { balance ->
                Text(
                    "Solde MoMo d'après le dernier SMS : ${Money.format(balance.amount)} (${display(balance.at)})",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Les messages non reconnus : affichables sur demande et copiables d'un coup pour
 * pouvoir les transmettre.
 */
@Composable
private fun UnrecognizedCard(texts: List<String>) {
    val clipboard = LocalClipboardManager.current
    // expanded and copied are per-card saved flags. The texts are only drawn when expanded, which
    // keeps long advertising messages out of the way by default.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Once set, copied is never reset here, so the button keeps reading "Copié" for as long as
    // this saved state lives.
    var copied by rememberSaveable { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "${texts.size} message(s) non reconnu(s)",
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                "Ce sont souvent des publicités. S'il s'agit de vrais SMS MoMo, ils sont d'un format que Ban ne connaît pas encore : copie-les et transmets-les à l'éditeur (masque d'abord les noms et numéros).",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = { expanded = !expanded }) {
                    Text(if (expanded) "Masquer" else "Afficher")
                }
                // All messages are copied in one piece, separated by a blank line. Example: two
                // texts a and b become "a", an empty line, then "b".
                OutlinedButton(onClick = {
                    clipboard.setText(AnnotatedString(texts.joinToString("\n\n")))
                    copied = true
                }) { Text(if (copied) "Copié" else "Copier") }
            }
            // The texts are drawn inside a single lazy item with forEach, so a long list is
            // composed all at once rather than lazily. Each text is followed by a divider, the
            // last one included.
            if (expanded) {
                texts.forEach { text ->
                    Text(
                        text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * La période d'historique à importer : tout, 30 jours ou 90 jours.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PeriodRow(selected: Int, onPeriod: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Période à importer",
            style = MaterialTheme.typography.titleMedium,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // 0 stands for the whole history. A chip is selected only when selected equals its
            // value exactly, so any other value leaves all three chips unselected.
            listOf(
                0 to "Tout",
                30 to "30 jours",
                90 to "90 jours",
            ).forEach { (days, label) ->
                FilterChip(
                    selected = selected == days,
                    onClick = { onPeriod(days) },
                    label = { Text(label) },
                )
            }
        }
    }
}

/**
 * Shows one grouped correspondent with its direction, message count and total, and a chip for each
 * of its options; tapping a chip reports the contact and that option through onChoice.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ContactCard(
    contact: MomoContact,
    onChoice: (MomoContact, MomoChoice) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the name take the free space and be cut with an ellipsis, so the
                // "Nouveau" label always keeps its room on the same line.
                Text(
                    contact.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (contact.isNew) {
                    Text(
                        "Nouveau",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // IN reads "Reçu" and every other direction reads "Envoyé". The total is contact.total
            // passed through Money.format.
            Text(
                (if (contact.direction == MomoDirection.IN) "Reçu" else "Envoyé") +
                    " · ${contact.count} message(s) · ${Money.format(contact.total)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the contact's own options are offered: core refuses any other choice for
                // this direction. The current choice is the selected chip.
                contact.options.forEach { option ->
                    FilterChip(
                        selected = contact.choice == option,
                        onClick = { onChoice(contact, option) },
                        label = { Text(option.title()) },
                    )
                }
            }
        }
    }
}

/**
 * Shows one preview operation: its label and its short date with its type title on the left, and
 * the signed formatted amount on the right.
 */
@Composable
private fun PreviewRow(op: ImportedOperation) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted text column, with its end padding, takes the leftover width, so a long
        // label is ellipsized instead of pushing the amount off screen.
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(
                op.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "${short(op.date)} · ${op.type.title()}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The sign comes from the type, not from the amount. A cashSign above zero gives "+", and
        // zero or below gives "-". Example: cashSign 1 with amount 5000 shows "+" followed by
        // Money.format(5000).
        Text(
            "${if (op.type.cashSign > 0) "+" else "-"}${Money.format(op.amount)}",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
