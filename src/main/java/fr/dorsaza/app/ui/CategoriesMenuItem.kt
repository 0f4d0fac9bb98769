/*
 * Renders one menu row for category management; tapping it passes Screen.CATEGORIES to the
 * caller's onGo callback.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Ligne de menu : gestion des catégories. */
internal class CategoriesMenuItem(private val onGo: (Screen) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MenuRow(BanIcons.tag, "Catégories", "Ajouter, renommer, supprimer") {
            onGo(Screen.CATEGORIES)
        }
    }
}
