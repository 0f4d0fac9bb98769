/*
 * Renders a lazy-list card that shows a spaced phone number, copies its digits to the clipboard
 * and opens the phone dialer prefilled with a USSD code. The "copied" flag lives in a MutableState
 * owned by the caller, so it survives recomposition and nothing here resets it to false. The
 * dialer is started through the passed Context, and the case where no app can handle the dial
 * intent is swallowed. The amount list and the instructions are static text.
 */
package fr.dorsaza.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Carte « Copier le numéro » : copie dans le presse-papiers et composition du code USSD MoMo. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LazyItemScope.CoffeeCopyItem(
    spaced: String,
    clipboard: ClipboardManager,
    copiedState: MutableState<Boolean>,
    context: Context
) {
  // Delegating to copiedState means the click handler writes straight into the caller's state,
  // which recomposes the button label below.
  var copied by copiedState
  Card(modifier = Modifier.fillMaxWidth()) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      Text(
          "Numéro MTN MoMo",
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant
      )
      Text(
          spaced,
          style = MaterialTheme.typography.headlineMedium,
          fontWeight = FontWeight.ExtraBold
      )
      Text(
          "au nom de MARIE EXEMPLE (MEX)",
          style = MaterialTheme.typography.bodySmall
      )
      // The clipboard gets the digits of `spaced`, without its spaces, so the pasted number has no
      // separators.
      Button(
          onClick = {
            clipboard.setText(AnnotatedString(spaced.filter { it.isDigit() }))
            copied = true
          },
          modifier = Modifier.fillMaxWidth()
      ) {
        // The label flips after the first tap sets copied to true, and stays that way until the
        // caller clears the state.
        Text(
            if (copied) "Numéro copié" else "Copier le numéro",
            fontWeight = FontWeight.ExtraBold
        )
      }
      OutlinedButton(
          onClick = {
            try {
              // ACTION_DIAL only prefills the dialer and places no call. The code is encoded so
              // that '#' becomes %23, because an unencoded '#' would start the URI fragment and be
              // dropped from the number. FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context start
              // the activity.
              context.startActivity(
                  Intent(
                          Intent.ACTION_DIAL,
                          Uri.parse("tel:${Uri.encode("*126#")}")
                      )
                      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              )
            } catch (_: ActivityNotFoundException) {
              // Aucune app d'appel : on ignore.
            }
          },
          modifier = Modifier.fillMaxWidth()
        ) { Text("Ouvrir MTN MoMo (*126#)", fontWeight = FontWeight.ExtraBold) }

      FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // These amounts are display-only labels with no click handling.
        listOf("200", "500", "1000").forEach { amt ->
          Text("$amt FCFA")
        }
      }

      Text(
          "Ouvre MoMo, choisis « Transfert d'argent », colle le numéro et saisis le montant. Le paiement se fait dans ton application MoMo : Ban ne reçoit ni ne transmet rien.",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant
      )
    }
  }
}
