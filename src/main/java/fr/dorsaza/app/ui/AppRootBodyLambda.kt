/*
 * Renders the page for a fixed screen in a PaddingValues slot, with no transition, by passing the
 * padding and every AppRoot state holder to AppRootBody. It has the same constructor fields as
 * AppRootAnimatedTabs, so either one can fill the same slot.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import fr.dorsaza.app.MainViewModel
import fr.dorsaza.app.UiState

/** Rend la page de l'écran [screen] sans animation. */
internal class AppRootBodyLambda(
    private val screen: Screen,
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
) : @Composable (PaddingValues) -> Unit {
    /**
     * The screen comes from the constructor, so showing another page needs a new instance. The
     * MutableState holders are passed as they are, so AppRootBody can change them.
     */
    @Composable
    override fun invoke(pad: PaddingValues) = AppRootBody(
        simple = simple, quickTypeState = quickTypeState, screenState = screenState,
        editingIdState = editingIdState, presetTypeState = presetTypeState,
        presetPersonState = presetPersonState, historyState = historyState,
        payingFundIdState = payingFundIdState, sheetModeState = sheetModeState,
        vm = vm, personNameState = personNameState, tontineSummary = tontineSummary,
        uiState = uiState, screen = screen, pad = pad,
    )
}
