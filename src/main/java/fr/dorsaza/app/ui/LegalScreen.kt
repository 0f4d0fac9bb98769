package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.Links

/** Clé de la page « Mentions légales ». */
internal const val LEGAL_NOTICE = "mentions"

/** Clé de la page « Confidentialité ». */
internal const val LEGAL_PRIVACY = "confidentialite"

/** Une page légale : un titre et ses paragraphes (intertitre, texte). */
private class LegalDoc(val title: String, val sections: List<Pair<String, String>>)

private val notice = LegalDoc(
    "Mentions légales",
    listOf(
        "Application" to "${Links.APP_NAME}, application de suivi des dépenses, des dettes et de la tontine, " +
            "gratuite et sans publicité.",
        "Éditeur" to Links.EDITOR_NAME,
        "Contact" to "E-mail : ${Links.EMAIL}\nWhatsApp : +${Links.WHATSAPP}\nSite : ${Links.PUBLIC_PAGE}",
        "Hébergement" to "${Links.APP_NAME} n'a pas de serveur : tes données sont sur ton téléphone. " +
            "Si tu actives la synchronisation, leur copie est hébergée par GitHub, dans ton propre dépôt.",
    ),
)

private val privacy = LegalDoc(
    "Confidentialité",
    listOf(
        "Sur ton téléphone" to "Tes opérations, comptes, dettes, tontine et catégories sont enregistrés " +
            "dans l'espace privé de l'application, sur ton téléphone. L'éditeur n'en reçoit rien.",
        "Sur GitHub, si tu le choisis" to "La synchronisation est facultative. Configurée, elle écrit une " +
            "copie de tes données dans ton propre dépôt GitHub, avec ton jeton. Le jeton est gardé " +
            "chiffré sur le téléphone. Si tu actives le chiffrement, la copie GitHub est chiffrée avec " +
            "ta phrase secrète.",
        "SMS MoMo" to "${Links.APP_NAME} ne lit pas tes SMS : il ne lit que les messages que tu lui " +
            "partages, colles ou importes.",
        "Sauvegarde" to "Le fichier exporté n'est pas chiffré : garde-le en lieu sûr.",
        "Contact" to "Pour toute question : ${Links.EMAIL}.",
    ),
)

/** La page légale choisie par sa clé ; une clé inconnue montre les mentions légales. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalScreen(doc: String, onBack: () -> Unit) {
    val page = if (doc == LEGAL_PRIVACY) privacy else notice
    Scaffold(
        topBar = { TopAppBar(title = { Text(page.title) }, navigationIcon = { Back(onBack) }) },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            page.sections.forEach { (heading, text) ->
                Text(heading, style = MaterialTheme.typography.titleMedium)
                Text(text, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
