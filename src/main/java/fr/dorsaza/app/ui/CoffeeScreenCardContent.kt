package fr.dorsaza.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Carte « PayPal » de l'écran café : le soutien depuis l'étranger. */
@Composable
internal fun CoffeeScreenCardContent(context: Context) {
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
