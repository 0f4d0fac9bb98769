/*
 * Shows two side-by-side buttons that start a new operation. The left button passes OpType.EXPENSE
 * to onNewOperation and the right one passes OpType.INCOME. The caller receives only the type and
 * decides what screen or dialog follows.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorsaza.core.OpType

private class SimpleHomeOperationButtons(
    private val onNewOperation: (OpType) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // spacedBy puts a fixed 10dp gap between the buttons. Top alignment keeps them level at
        // the top edge if their heights differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both buttons splits the remaining width equally between them. The
            // expense button uses the inverse surface colours so it stands apart from the
            // default-coloured income button.
            Button(
                onClick = { onNewOperation(OpType.EXPENSE) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.inverseSurface,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface
                )
            ) {
                // The icon has no content description because the text label next to it already
                // names the action. The 8dp spacer separates the icon from that label.
                Icon(Icons.Rounded.Remove, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Dépense")
            }
            // The income button keeps the default button colours and uses the same icon size and
            // spacing as the expense button.
            Button(onClick = { onNewOperation(OpType.INCOME) }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Rounded.Add, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Revenu")
            }
        }
    }
}
