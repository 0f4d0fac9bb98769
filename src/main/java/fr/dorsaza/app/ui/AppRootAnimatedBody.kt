/*
 * Adapts AppRootBody to the two-argument content function that AnimatedContent expects, so each
 * animated frame renders the page for the tab it is given. The class holds all AppRoot state and
 * passes it on unchanged; only the screen comes from the call rather than from a field.
 * AppRootBody receives the MutableState holders rather than their values, so it can both read and
 * change navigation and sheet state.
 */
package fr.dorsaza.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import fr.dorsaza.app.MainViewModel
import fr.dorsaza.app.UiState

/** Contenu de l'AnimatedContent : rend la page de l'onglet [tab]. */
internal class AppRootAnimatedBody(
    private val pad: PaddingValues,
    private val simple: Boolean,
    private val quickTypeState: MutableState<String?>,
    private val screenState: MutableState<Screen>,
    private val editingIdState: MutableState<String?>,
    private val presetTypeState: MutableState<String?>,
    private val presetPersonState: MutableState<String?>,
    private val historyState: MutableState<String>,
    private val payingFundIdState: MutableState<String?>,
    private val sheetModeState: MutableState<String?>,
    private val vm: MainViewModel,
    private val personNameState: MutableState<String>,
    private val tontineSummary: String,
    private val uiState: State<UiState>,
) : @Composable (AnimatedContentScope, Screen) -> Unit {
    /**
     * The AnimatedContentScope is taken only to match the function type and is never used.
     */
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        tab: Screen,
    ) {
        // Passes tab rather than screenState.value as screen. A page that is fading out keeps
        // rendering its own tab instead of switching to the new one.
        AppRootBody(
            simple = simple,
            quickTypeState = quickTypeState,
            screenState = screenState,
            editingIdState = editingIdState,
            presetTypeState = presetTypeState,
            presetPersonState = presetPersonState,
            historyState = historyState,
            payingFundIdState = payingFundIdState,
            sheetModeState = sheetModeState,
            vm = vm,
            personNameState = personNameState,
            tontineSummary = tontineSummary,
            uiState = uiState,
            screen = tab,
            pad = pad,
        )
    }
}
