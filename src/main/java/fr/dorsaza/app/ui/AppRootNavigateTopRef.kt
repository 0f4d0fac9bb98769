package fr.dorsaza.app.ui

import androidx.compose.runtime.MutableState

/** Référence à navigateTop, liée à l'historique et à l'écran courant. */
internal class AppRootNavigateTopRef(
    private val historyState: MutableState<String>,
    private val screenState: MutableState<Screen>,
) : (Screen) -> Unit {
    /**
     * Keeps the states themselves, so navigateTop gets the live history and screen on every call.
     */
    override fun invoke(target: Screen) = navigateTop(historyState, screenState, target)
}
