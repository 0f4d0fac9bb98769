/*
 * Binds the five AppRoot navigation state holders to navigate, so the result can be passed on as a
 * plain (Screen) -> Unit callback.
 */
package fr.dorsaza.app.ui

import androidx.compose.runtime.MutableState

/** Référence à navigate, liée aux états de navigation d'AppRoot. */
internal class AppRootNavigateRef(
    private val screenState: MutableState<Screen>,
    private val editingIdState: MutableState<String?>,
    private val presetTypeState: MutableState<String?>,
    private val presetPersonState: MutableState<String?>,
    private val historyState: MutableState<String>,
) : (Screen) -> Unit {
    /**
     * Passes the holders in navigate's own parameter order, with the target last.
     */
    override fun invoke(target: Screen) = navigate(
        screenState, editingIdState, presetTypeState,
        presetPersonState, historyState, target,
    )
}
