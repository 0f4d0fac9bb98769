package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.Links

/**
 * « À propos » : l'éditeur, les moyens de le joindre, les pages légales, le café et le partage.
 * Les liens s'ouvrent par openLink ; onOpenLegal reçoit la clé de la page choisie.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(
    onOpenLegal: (String) -> Unit,
    onOpenCoffee: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    Scaffold(
        topBar = { TopAppBar(title = { Text("À propos") }, navigationIcon = { Back(onBack) }) },
    ) { inner ->
        ListScreen(inner) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            Links.APP_NAME,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Text("Édité par ${Links.EDITOR_NAME}", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            item { SectionHeader("Contact") }
            item { MenuRow(BanIcons.web, "Site de l'application", Links.PUBLIC_PAGE) { context.openLink(Links.PUBLIC_PAGE) } }
            item { MenuRow(BanIcons.web, "Site de l'éditeur", Links.PORTFOLIO) { context.openLink(Links.PORTFOLIO) } }
            item { MenuRow(BanIcons.mail, "E-mail", Links.EMAIL) { context.openLink("mailto:${Links.EMAIL}") } }
            item {
                MenuRow(BanIcons.phone, "WhatsApp", "+${Links.WHATSAPP}") {
                    context.openLink(Links.whatsappUrl("Bonjour, je t'écris à propos de Ban."))
                }
            }
            item { SectionHeader("Informations") }
            item { MenuRow(BanIcons.info, "Mentions légales", "Éditeur, contact, hébergement") { onOpenLegal(LEGAL_NOTICE) } }
            item { MenuRow(BanIcons.lock, "Confidentialité", "Où sont gardées tes données") { onOpenLegal(LEGAL_PRIVACY) } }
            item { SectionHeader("Soutenir") }
            item { MenuRow(BanIcons.coffee, "Offrir un café", "Soutenir Ban par MTN MoMo", onOpenCoffee) }
            item { MenuRow(BanIcons.share, "Partager", "Faire connaître Ban") { context.shareBan() } }
        }
    }
}
