package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Ligne de menu : « Offrir un café » — ouvre l'écran COFFEE. */
internal class CoffeeMenuItem(private val onGo: (Screen) -> Unit) {
    /**
     * Same pattern as the categories row; a tap passes Screen.COFFEE to onGo.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        MenuRow(BanIcons.coffee, "Offrir un café", "Soutenir Ban par MTN MoMo") {
            onGo(Screen.COFFEE)
        }
    }
}
