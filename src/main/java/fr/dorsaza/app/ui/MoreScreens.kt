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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * FLAG_ACTIVITY_NEW_TASK is required because this Context may not be an Activity, and starting an
 * activity from a non-Activity context without it throws. If no app can handle the URL, the
 * exception is swallowed and the tap does nothing.
 */
private fun Context.openLink(url: String) {
    try {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
    }
}

// Partage du lien de l'appli via le sélecteur du système.
fun Context.shareBan() {
    // With the "text/plain" type, only apps that accept plain text are offered in the chooser.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(
            Intent.EXTRA_TEXT, "Je te conseille Ban : l'appli pour suivre ses dépenses, " +
                "ses dettes et sa tontine en FCFA, et lire ses SMS MoMo. Télécharge-la ici : " +
                "https://app-download.example/ban"
        )
    }
    // Wrapping the intent in a chooser makes the system show the picker every time instead of
    // reusing a default app. The catch covers the case where no app accepts text: sharing then
    // silently does nothing.
    try {
        startActivity(
            Intent.createChooser(send, "Partager Ban").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
    }
}

/** Ligne cliquable de l'écran « Plus ». */
@Composable
private fun MenuRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole card is the touch target, not just the text.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The 40 size matches the row's 16 dp padding so every menu row has the same height.
            IconBadge(icon, size = 40)
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The chevron has no content description because it is decorative, so screen readers
            // skip it.
            Icon(
                BanIcons.chevronRight, null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Lists the entries of the "Plus" screen. Each row only reports its destination through onGo; the
 * caller does the navigation.
 */
@Composable
fun MoreScreen(
    contentPadding: PaddingValues,
    tontineSummary: String,
    hasTontine: Boolean,
    onGo: (Screen) -> Unit,
) {
    ListScreen(contentPadding) {
        item {
            MenuRow(
                BanIcons.mail, "Export e-mail",
                "Envoyer les dépenses en pièce jointe (CSV)",
            ) { onGo(Screen.ExportEmail) }
        }

        // The subtitle comes from the caller, so the row text changes with the tontine state
        // rather than being fixed.
        item {
            MenuRow(
                BanIcons.group, "Espaces",
                tontineSummary,
            ) { onGo(Screen.Tontine) }
        }

        item {
            MenuRow(
                BanIcons.handshake, "Caisses internes",
                "Participants et entrées de caisse",
            ) { onGo(Screen.Caisse) }
        }

        // These two rows exist only when hasTontine is true. They are separate items so the list
        // keeps one row per item, and rows appear in the order the items are declared.
        if (hasTontine) {
            item {
                MenuRow(
                    BanIcons.group, "Espace de groupe",
                    "Membres, caisse, historique, rendez-vous",
                ) { onGo(Screen.Groupe) }
            }
        }

        if (hasTontine) {
            item {
                MenuRow(
                    BanIcons.receipt, "Bilan global",
                    "Solde net tous les groupes confondus",
                ) { onGo(Screen.BilanGlobal) }
            }
        }

        item {
            MenuRow(
                BanIcons.sms, "Analyser mes SMS",
                "Aujourd'hui, hier ou 7 jours — FCFA trouvés",
            ) { onGo(Screen.AnalyserSms) }
        }

        item {
            MenuRow(
                BanIcons.calendar, "Échéancier",
                "Démarrer à une date précise (nouvelles dettes)",
            ) { onGo(Screen.Echeancier) }
        }

        item {
            MenuRow(
                BanIcons.settings, "Réglages de l'appli",
                "Thème clair, sombre, système",
            ) { onGo(Screen.Reglages) }
        }

        item {
            MenuRow(
                BanIcons.file, "Confidentialité",
                "Aucune donnée envoyée aux serveurs",
            ) { onGo(Screen.Confidentialite) }
        }

        item {
            MenuRow(
                BanIcons.star, "Première connexion",
                "Refaire la visite guidée au lancement",
            ) { onGo(Screen.Onboarding) }
        }

        item {
            MenuRow(
                BanIcons.heart, "Coup de pouce",
                "Encouragez l'application",
            ) { onGo(Screen.Coffee) }
        }
    }
}

/** Le coup de pouce : conseil + copier le numéro MoMo + ouvrir PayPal. */
@Composable
fun CoffeeScreen(contentPadding: PaddingValues) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // rememberSaveable keeps the thank-you panel open across rotation and activity recreation,
    // which plain remember would lose.
    val merci = rememberSaveable { mutableStateOf(false) }

    val numero = "600000000"
    // Groups the digits by three for reading, e.g. "600000000" becomes "600 000 000". If the
    // length is not a multiple of three, the last group is shorter.
    val numeroAffiche = numero.chunked(3).joinToString(" ")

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
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            clipboard.setText(AnnotatedString(numero))
                            merci.value = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(BanIcons.support, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Copier le numéro Mobile Money")
                    }
                    if (merci.value) {
                        Text("Merci pour votre générosité !", fontWeight = FontWeight.Bold)
                        Text(
                            buildAnnotatedString {
                                append("Numéro copié : ")
                                // The raw number is set in monospace so each digit is easy to
                                // check against what was pasted.
                                withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) {
                                    append(numero)
                                }
                                append(" ($numeroAffiche).")
                            },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            "Ouvrez votre application MoMo, choisissez « Envoyer de l'argent », " +
                                "collez le numéro puis saisissez le montant. Au motif, mettez " +
                                "« Ban ».",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Hides the panel again. Copying a second time shows it once more.
                        TextButton(onClick = { merci.value = false }) { Text("Compris") }
                    }
                }
            }
        }

        item {
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("PayPal", fontWeight = FontWeight.Bold)
                    Text(
                        "Tous les soutiens, même petits, m'aident à grandir le projet.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { context.openLink("https://www.paypal.com/donate/?business=PAYPAL_BUSINESS_ID&no_recurring=0&currency_code=EUR") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(BanIcons.paypal, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Ouvrir PayPal.me")
                    }
                }
            }
        }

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
