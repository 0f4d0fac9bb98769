/*
 * Lays out a padded column of sharing and contact buttons inside a parent column. Each button
 * delegates to an extension on the given Context, either shareBan or openLink. The contact link is
 * built by Links.whatsappUrl from a prefilled greeting, while the site button opens the fixed
 * Links.PORTFOLIO address.
 */
package fr.dorsaza.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.Links

/** Carte « Faire connaître Ban » : partage et liens utiles. */
@Composable
fun ColumnScope.CoffeeLinksContent(context: Context) {
  Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    Text(
        "Faire connaître Ban",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.ExtraBold
    )
    Button(
        onClick = { context.shareBan() },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Partager l'application") }
    OutlinedButton(
        onClick = {
          context.openLink(Links.whatsappUrl("Bonjour, je t'écris à propos de Ban."))
        },
        modifier = Modifier.fillMaxWidth()
      ) { Text("Nous écrire sur WhatsApp") }
    OutlinedButton(
        onClick = { context.openLink(Links.PORTFOLIO) },
        modifier = Modifier.fillMaxWidth()
      ) { Text("Découvrir le site") }
  }
}
