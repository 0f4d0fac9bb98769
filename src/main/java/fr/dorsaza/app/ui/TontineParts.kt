/*
 * Shared pieces for the tontine and report screens: a red for destructive actions, an FCFA
 * formatter that simply delegates to the receiver's format, a label and value tile, and a footnote
 * that explains how the tontine figures are built.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dorsaza.core.Money

/** Rouge des actions destructrices (« Supprimer »). */
val EchecRouge = Color(0xFFC0402A)

/** Montant en FCFA, comme [Money.format] (« 1 234 567 FCFA »). */
fun Money.formatFcfa(amount: Long): String = format(amount)

/** Petite tuile « libellé / valeur » des écrans tontine et bilan. */
@Composable
fun InfoTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    // The tile takes the shape and surface-variant colour from the theme, so it follows light and
    // dark schemes without fixed colours.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = Muted)
            // Only the value is bold and takes the caller's colour, which lets a screen tint one
            // figure while the label stays muted.
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = valueColor)
        }
    }
}

/** Note de bas d'écran : d'où viennent les chiffres de la tontine. */
@Composable
fun TontineFootnote() {
    Text(
        "Affecté : total des cotisations enregistrées pour la tontine. Cagnotte : montant reçu à ton tour " +
            "(cotisation × nombre de membres si tu ne l'as pas saisi), en couleur une fois encaissée. Timbres : ✓ mois payé, ★ ton tour, " +
            "contour rouge = mois passé sans versement.",
        color = Muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
