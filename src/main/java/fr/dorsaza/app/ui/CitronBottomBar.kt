package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Barre du bas du thème Citron : Accueil, Historique, « + », Bilan, Plus. Le « + » signale
 * Screen.QUICK_ADD à [onSelect] ; l'appelant décide (saisie rapide en mode Simple, feuille des
 * types en mode Complet, [fullMode]).
 */
@Composable
fun CitronBottomBar(current: Screen, fullMode: Boolean, onSelect: (Screen) -> Unit) =
    CitronBottomBar(current, fullMode, onSelect) { onSelect(Screen.QUICK_ADD) }

/** Même barre, le « + » appelant [onAdd]. */
@Composable
fun CitronBottomBar(current: Screen, fullMode: Boolean, onSelect: (Screen) -> Unit, onAdd: () -> Unit) {
    NavigationBar {
        TabItem(current, Screen.HOME, "Accueil", Icons.Rounded.Home, onSelect)
        TabItem(current, Screen.OPS, "Historique", Icons.Rounded.History, onSelect)
        NavigationBarItem(
            selected = false,
            onClick = onAdd,
            icon = {
                Icon(
                    BanIcons.plus,
                    contentDescription = if (fullMode) "Nouvelle opération" else "Ajouter une dépense ou un revenu",
                )
            },
            label = { Text("Ajouter") },
        )
        TabItem(current, Screen.REPORT, "Bilan", BanIcons.barChart, onSelect)
        TabItem(current, Screen.MORE, "Plus", Icons.Rounded.MoreHoriz, onSelect)
    }
}

@Composable
private fun RowScope.TabItem(
    current: Screen,
    tab: Screen,
    label: String,
    icon: ImageVector,
    onSelect: (Screen) -> Unit,
) {
    NavigationBarItem(
        selected = current == tab,
        onClick = { onSelect(tab) },
        icon = { Icon(icon, contentDescription = null) },
        label = { Text(label) },
    )
}
