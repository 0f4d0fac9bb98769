package fr.dorsaza.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.Links

/**
 * Wraps the URL in a VIEW intent; NEW_TASK is needed because the receiver may be a non-Activity
 * context, which cannot start an activity without that flag. If no installed app can handle the
 * URI, the ActivityNotFoundException is swallowed, so the tap silently does nothing.
 */
internal fun Context.openLink(url: String) {
    try {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
    }
}

// Partage du lien de l'appli via le sélecteur du système.
fun Context.shareBan() {
    // Plain-text SEND intent carrying only the shared text from Links, so any app that accepts
    // text can appear in the chooser.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(
            Intent.EXTRA_TEXT, Links.SHARE_TEXT
        )
    }
    // Wrapping in a chooser makes the system picker appear every time instead of reusing a default
    // app; NEW_TASK and the swallowed ActivityNotFoundException follow the same rule as openLink.
    try {
        startActivity(
            Intent.createChooser(send, "Partager Ban").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
    }
}

/** Ligne cliquable de l'écran « Plus ». */
@Composable
internal fun MenuRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The clickable modifier sits on the whole card, so a tap anywhere on the row, icon and
    // chevron included, calls onClick.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            IconBadge(icon, size = 40)
            // weight(1f) gives the text column all width left after the badge and chevron, which
            // keeps the chevron pinned to the right edge whatever the title length.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The null content description marks the chevron as decorative, so accessibility
            // services skip it and read only the title and subtitle.
            Icon(
                BanIcons.chevronRight, null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun MoreScreen(
    contentPadding: PaddingValues,
    tontineSummary: String,
    hasTontine: Boolean,
    onGo: (Screen) -> Unit,
) {
    // Rows render top to bottom in the order of these item calls, so reordering them reorders the
    // menu; every row receives the same onGo callback for navigation.
    ListScreen(contentPadding) {
        item { MoreScreenRowTontine(tontineSummary, onGo) }
        item { MoreScreenRowAccounts(onGo) }
        item { MoreScreenRowDebts(onGo) }
        item { MoreScreenRowEditor(onGo) }
        item { MoreScreenRowMomo(onGo) }
        item { MoreScreenRowReport(onGo) }
        // This row is built as an object and rendered by calling its invoke inside a with scope,
        // unlike the direct row composables around it.
        item { with(CategoriesMenuItem(onGo)) { invoke() } }
        item { MoreScreenRowSecurity(onGo) }
        item { MoreScreenRowSettings(onGo) }
        item { with(CoffeeMenuItem(onGo)) { invoke() } }
        item { MoreScreenRowAbout(onGo) }
    }
}

/** Le coup de pouce : conseil + copier le numéro MoMo + ouvrir PayPal. */
@Composable
fun CoffeeScreen(contentPadding: PaddingValues) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // rememberSaveable keeps the "copied" label across rotation and activity recreation, which
    // plain remember would lose.
    val merci = rememberSaveable { mutableStateOf(false) }

    // Splits the number into groups of three digits for display only, e.g. "12345678" becomes "123
    // 456 78", with a shorter last group when the length is not a multiple of three.
    val numeroAffiche = Links.MOMO_NUMBER.chunked(3).joinToString(" ")

    ListScreen(contentPadding) {
        item {
            Text(
                "Made in Cameroon, pour les Camerounais.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        item {
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "Cette application vous rend service ?",
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Ban est gratuite et sans publicité. Votre contribution aide à " +
                            "faire grandir l'appli et financer les mises à jour.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // The copy item receives the spaced display string, the clipboard, the shared merci state
        // and the context, all read once at the top of this screen.
        item { CoffeeCopyItem(numeroAffiche, clipboard, merci, context) }

        item { CoffeeScreenCardItem(context) }

        // The links content is drawn inside its own full-width card, so it sits apart from the
        // support card above.
        item { Card(Modifier.fillMaxWidth()) { CoffeeLinksContent(context) } }

        item {
            Text(
                "Aucun prestataire de paiement externo ne connaît votre numéro. Le paiement " +
                    "passe uniquement entre vous et votre opérateur Mobile Money. PayPal reste " +
                    "une option secondaire pour les soutiens internationaux.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
