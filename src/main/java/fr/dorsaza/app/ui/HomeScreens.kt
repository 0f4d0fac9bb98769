/*
 * Builds two home-screen variants, a fuller one and a simpler one, as lazy-list content drawn from
 * one UiState snapshot, along with the cards and text helpers they share. Both variants call
 * syncWarning to decide on the warning banner and tontineTodo to decide on the payment reminder,
 * and both label the latest operations through opSubtitle. No code here holds state or changes
 * data. Every tap is passed out through callback parameters such as onGo, onEdit or onPayTontine,
 * so the caller owns navigation and edits. Beyond the shared parts, the fuller variant adds
 * per-account cards, the MoMo balance gap check, a people row and delete buttons, while the
 * simpler one adds quick expense and income buttons.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.UiState
import fr.dorsaza.app.title
import fr.dorsaza.core.ACCOUNT_MOMO
import fr.dorsaza.core.DebtDirection
import fr.dorsaza.core.Money
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation
import fr.dorsaza.core.PersonLedger
import fr.dorsaza.core.SyncStatus
import fr.dorsaza.core.TontineStatus
import fr.dorsaza.core.categoryDisplayName
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One formatter giving the day number and the full French month name, for example "5 mars", shared
 * at file level so it is not rebuilt on each composition.
 */
private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)

/** Le rappel de versement à afficher : la première tontinette qui a une échéance à venir.
 *  Null s'il n'y en a aucune. */
fun tontineTodo(ui: UiState): TontineStatus? =
    ui.tontines
        .firstOrNull { it.nextDue != null }

/** Libellé secondaire d'une opération : type ou catégorie, compte, date. */
internal fun opSubtitle(ui: UiState, op: Operation): String = listOfNotNull(
    when {
        // Loan types are tested first, so they get their own label whatever the later branches
        // say. A blank person shows as "?".
        op.type.isLoan -> "${op.type.title()} · ${op.person.ifBlank { null } ?: "?"}"
        // Transfers and savings get fixed labels, so the category lookup in the last branch only
        // runs for the other types. For example, a transfer on an account named Cash reads
        // "Virement · Cash · " followed by the short date.
        op.type == OpType.TRANSFER -> "Virement"
        // If no account in the document matches op.accountId, the name lookup yields null and
        // listOfNotNull drops it, so the subtitle shrinks to the label and the date.
        op.type.isSaving -> "Épargne"
        else -> categoryDisplayName(ui.allCategories, op.categoryId)
    },
    ui.document.accounts.firstOrNull { it.id == op.accountId }?.name,
    op.date.short(),
).joinToString(" · ")

// --- Rappel de versement de tontinette ---

/** Rappel du prochain versement de tontinette. Tap sur la carte = onOpen, bouton = onPay. */
@Composable
fun TontineTodoCard(status: TontineStatus, onPay: () -> Unit, onOpen: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the text column all the width the button leaves free, so long
            // labels wrap instead of pushing the button out of the row.
            Column(modifier = Modifier.weight(1f)) {
                // nextDue can be unwrapped here because callers pass the result of tontineTodo,
                // which only returns a status with a non-null nextDue. "LLLL" is the standalone
                // full month name, and its first letter is upper-cased because French month names
                // are lowercase, so a March due reads "Tontine · Mars à verser".
                Text("Tontine · ${status.nextDue!!.format(DateTimeFormatter.ofPattern("LLLL", Locale.FRENCH)).replaceFirstChar { it.uppercase() }} à verser", fontWeight = FontWeight.Bold)
                // The wording and the colour switch together on overdue: a late payment reads "en
                // retard, c'était le" plus the date in the error colour, and any other payment
                // reads "avant le" plus the date in the muted colour.
                Text(
                    "${Money.format(status.fund.contribution)} · ${if (status.overdue) "en retard, c'était le " else "avant le "}${status.nextDueDate!!.format(dayMonth)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (status.overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(onClick = onPay) { BanText("Payer") }
        }
    }
}

// --- Avertissement de synchronisation ---

/** Message d'alerte sur la copie GitHub, ou null si tout va bien (ou si la synchro n'est pas configurée). */
fun syncWarning(ui: UiState): String? {
    // When sync is not configured, no warning is shown at all, even if the state carries an error
    // or an old sync time.
    if (!ui.syncConfigured) return null
    // An error takes precedence over the age check, so a failed attempt is reported even when the
    // last successful sync is recent. A null lastError falls back to a generic text.
    if (ui.status == SyncStatus.ERROR) {
        return "La synchronisation GitHub a échoué : ${ui.lastError ?: "erreur inconnue"}"
    }
    // A configured sync that has never completed counts as a warning on its own.
    val lastSyncAt = ui.lastSyncAt ?: return "Ta copie GitHub n'a jamais été synchronisée."
    // toDays truncates to whole days, so 6 days and 23 hours gives 6 and no warning, while exactly
    // 7 days gives "il y a 7 jours". A lastSyncAt later than now gives a negative count and no
    // warning. The age is measured against the clock each time the function is called.
    val days = Duration.between(lastSyncAt, Instant.now()).toDays()
    return if (days >= 7L) "Ta copie GitHub date d'il y a $days jours." else null
}

@Composable
internal fun SyncWarningBanner(text: String, onSync: () -> Unit) {
    // The banner uses the error container colours so it stands apart from ordinary cards. The
    // button hands the retry to onSync.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) lets the message take the leftover width and wrap, so the Synchroniser
            // button keeps its size.
            Text(
                text,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            TextButton(onClick = onSync) { BanText("Synchroniser") }
        }
    }
}

@Composable
private fun HeroPill(text: String) {
    // The pill uses a 14% alpha tint of the inverse content colour, so it shows as a lighter patch
    // on the inverseSurface hero card where CitronHome places it.
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.inverseOnSurface.copy(alpha = 0.14f),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Écart entre le dernier solde MoMo lu par SMS et le solde du compte dans l'app. */
@Composable
private fun MomoGapBanner(smsAmount: Long, smsDate: String, appAmount: Long, onAlign: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Both amounts go through Money.format. smsDate arrives already formatted, because
                // the caller passes momo.at.short().
                Text(
                    "Dernier SMS MoMo : ${Money.format(smsAmount)}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Ban affiche ${Money.format(appAmount)} · SMS du $smsDate",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // onAlign receives no amount, so the caller decides which value wins when aligning.
            TextButton(onClick = onAlign) { BanText("Aligner") }
        }
    }
}

/** Pastille d'une personne : prénom et reste dû, en vert si on me doit, en rouge si je dois. */
@Composable
private fun PersonChip(ledger: PersonLedger, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the 4 dp side padding is part of the tap
    // area.
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        IconBadge(BanIcons.user, size = 48)
        // Only the first space-separated word of the name is shown. A name with no space appears
        // whole, and an empty name gives an empty label.
        Text(
            ledger.name.split(" ").first(),
            modifier = Modifier.padding(horizontal = 2.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only OWED_TO_ME gets the plus sign and the income colour. Every other direction is shown
        // with a minus sign in the expense colour.
        val owedToMe = ledger.direction == DebtDirection.OWED_TO_ME
        // The sign is added by hand, and the currency suffix is stripped when Money.format ends
        // with it, which keeps the chip narrow. removeSuffix leaves the text unchanged when that
        // suffix is absent.
        Text(
            (if (owedToMe) "+" else "-") + Money.format(ledger.remaining).removeSuffix("\u00a0FCFA"),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = if (owedToMe) incomeColor else expenseColor,
        )
    }
}

// --- Accueil version citron ---

@Composable
fun CitronHome(
    ui: UiState,
    contentPadding: PaddingValues,
    onGo: (Screen) -> Unit,
    onPerson: (String) -> Unit,
    onEdit: (Operation) -> Unit,
    onDelete: (Operation) -> Unit,
    onPayTontine: (TontineStatus) -> Unit,
    onAlignMomo: () -> Unit,
    onSync: () -> Unit,
) {
    // Items are added in this order: optional sync banner, total-balance hero, account cards,
    // optional MoMo gap, tontine reminder or prompt, people, debt totals, recent operations.
    ListScreen(contentPadding) {
        syncWarning(ui)?.let { warning ->
            item { SyncWarningBanner(warning, onSync) }
        }
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface,
            ) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Solde total", style = MaterialTheme.typography.labelMedium)
                    // The total is the sum of every balance in ui.accounts. An empty list sums to
                    // zero.
                    Text(
                        Money.format(ui.accounts.sumOf { it.balance }),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // The count is the size of the same ui.accounts list that is summed above.
                    HeroPill("${ui.accounts.size} comptes")
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each account card gets weight 1f, so all accounts share the row width equally
                // and long names are cut with an ellipsis. Every card opens the accounts screen,
                // not one specific account.
                ui.accounts.forEach { balance ->
                    Card(modifier = Modifier.weight(1f).clickable { onGo(Screen.ACCOUNTS) }) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(
                                balance.account.name,
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(Money.format(balance.balance), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // Solde MoMo lu par SMS différent de celui du compte MoMo de l'app
        val momo = ui.momoBalance
        // The MoMo account is found by the fixed ACCOUNT_MOMO id. With no such account, or no
        // balance read by SMS yet, no banner is added.
        val appMomo = ui.accounts.firstOrNull { it.account.id == ACCOUNT_MOMO }?.balance
        // The banner appears only when the two amounts differ. For example, an SMS balance of
        // 12000 against 11500 in the app shows it, while equal amounts show nothing.
        if (momo != null && appMomo != null && appMomo != momo.amount) {
            item { MomoGapBanner(momo.amount, momo.at.short(), appMomo, onAlignMomo) }
        }
        // There are three cases. A due payment shows the reminder, no tontines at all shows an
        // invitation to create one, and tontines with nothing due show nothing.
        val todo = tontineTodo(ui)
        if (todo != null) {
            item { TontineTodoCard(todo, onPay = { onPayTontine(todo) }, onOpen = { onGo(Screen.TONTINE) }) }
        } else if (ui.tontines.isEmpty()) {
            item {
                Card(modifier = Modifier.fillMaxWidth().clickable { onGo(Screen.TONTINE) }) {
                    Text(
                        "Crée ta première tontine",
                        modifier = Modifier.padding(16.dp),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // The header and the chip row are added only when at least one person exists. LazyRow
        // scrolls sideways, so any number of people fits.
        if (ui.ledger.people.isNotEmpty()) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Personnes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { onGo(Screen.DEBTS) }) { BanText("Tout voir") }
                }
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A tap passes the person's full name to onPerson, not the shortened label
                    // shown on the chip.
                    items(ui.ledger.people) { person ->
                        PersonChip(person) { onPerson(person.name) }
                    }
                }
            }
        }
        // Unlike in SimpleHome, this totals card is always shown, even when both totals are zero,
        // and it is not clickable.
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column {
                        Text("À récupérer", style = MaterialTheme.typography.bodySmall)
                        Text(
                            Money.format(ui.ledger.totals.remainingToRecover),
                            fontWeight = FontWeight.Bold,
                            color = incomeColor,
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("À rembourser", style = MaterialTheme.typography.bodySmall)
                        Text(
                            Money.format(ui.ledger.totals.remainingToRepay),
                            fontWeight = FontWeight.Bold,
                            color = expenseColor,
                        )
                    }
                }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Dernières opérations", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                TextButton(onClick = { onGo(Screen.OPS) }) { BanText("Tout voir") }
            }
        }
        // Les cinq opérations les plus récentes, hors supprimées
        val recent = ui.document.operations
            .filter { !it.deleted }
            .sortedWith(compareByDescending<Operation> { it.date }.thenByDescending { it.id })
            .take(5)
        // Sorting by date and then by id, both descending, fixes which five are picked when
        // several operations share a date. If every operation is deleted or none exist, recent is
        // empty and only this placeholder appears.
        if (recent.isEmpty()) {
            item {
                Text("Aucune opération pour l'instant.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Items are keyed by op.id, so ids must be unique among the five, because LazyList rejects
        // duplicate keys. A tap on the card opens the operation for editing through onEdit.
        items(recent, key = { it.id }) { op ->
            Card(modifier = Modifier.fillMaxWidth().clickable { onEdit(op) }) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // weight(1f) lets the subtitle shrink and end in an ellipsis before the amount
                    // and the delete button lose space.
                    Text(
                        opSubtitle(ui, op),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(Money.format(op.amount), fontWeight = FontWeight.Bold)
                    // The operation goes straight to onDelete with no confirmation step here, so
                    // any confirmation is up to the caller.
                    TextButton(onClick = { onDelete(op) }) { BanText("Supprimer") }
                }
            }
        }
    }
}

@Composable
fun SimpleHome(
    ui: UiState,
    contentPadding: PaddingValues,
    onNewOperation: (OpType) -> Unit,
    onGo: (Screen) -> Unit,
    onEdit: (Operation) -> Unit,
    onPayTontine: (TontineStatus) -> Unit,
    onMore: () -> Unit,
    onSync: () -> Unit,
) {
    // This variant keeps the sync banner, the total, the tontine reminder, the debt totals and the
    // recent operations. It drops the account cards, the MoMo gap, the people row and the delete
    // buttons.
    ListScreen(contentPadding) {
        syncWarning(ui)?.let { warning ->
            item { SyncWarningBanner(warning, onSync) }
        }
        item {
            Text("Accueil", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        item {
            // Here the whole total card is tappable and opens the accounts screen.
            Card(modifier = Modifier.fillMaxWidth().clickable { onGo(Screen.ACCOUNTS) }) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Solde total", style = MaterialTheme.typography.labelMedium)
                    Text(
                        Money.format(ui.accounts.sumOf { it.balance }),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each quick button passes its OpType, so the caller can start a new operation of
                // that type.
                Button(onClick = { onNewOperation(OpType.EXPENSE) }, modifier = Modifier.weight(1f)) {
                    BanText("Dépense")
                }
                Button(onClick = { onNewOperation(OpType.INCOME) }, modifier = Modifier.weight(1f)) {
                    BanText("Revenu")
                }
            }
        }
        item {
            TextButton(onClick = onMore, modifier = Modifier.fillMaxWidth()) { BanText("Plus d'actions") }
        }
        // Unlike CitronHome, no invitation is shown when there are no tontines.
        val todo = tontineTodo(ui)
        if (todo != null) {
            item { TontineTodoCard(todo, onPay = { onPayTontine(todo) }, onOpen = { onGo(Screen.TONTINE) }) }
        }
        // The debt card is hidden when both totals are zero or below. When it is shown, the whole
        // card opens the debts screen.
        if (ui.ledger.totals.remainingToRepay > 0L || ui.ledger.totals.remainingToRecover > 0L) {
            item {
                Card(modifier = Modifier.fillMaxWidth().clickable { onGo(Screen.DEBTS) }) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column {
                            Text("À récupérer", style = MaterialTheme.typography.bodySmall)
                            Text(
                                Money.format(ui.ledger.totals.remainingToRecover),
                                fontWeight = FontWeight.Bold,
                                color = incomeColor,
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("À rembourser", style = MaterialTheme.typography.bodySmall)
                            Text(
                                Money.format(ui.ledger.totals.remainingToRepay),
                                fontWeight = FontWeight.Bold,
                                color = expenseColor,
                            )
                        }
                    }
                }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Dernières opérations", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                TextButton(onClick = { onGo(Screen.OPS) }) { BanText("Tout voir") }
            }
        }
        // Les cinq opérations les plus récentes, hors supprimées
        val recent = ui.document.operations
            .filter { !it.deleted }
            .sortedWith(compareByDescending<Operation> { it.date }.thenByDescending { it.id })
            .take(5)
        if (recent.isEmpty()) {
            item {
                Text("Aucune opération pour l'instant.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // This is the same five-operation list as in CitronHome, with the same unique-id key rule.
        // A tap edits the operation, and there is no delete button.
        items(recent, key = { it.id }) { op ->
            Card(modifier = Modifier.fillMaxWidth().clickable { onEdit(op) }) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        opSubtitle(ui, op),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(Money.format(op.amount), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
