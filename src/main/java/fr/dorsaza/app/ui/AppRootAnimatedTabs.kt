/*
 * Fills a slot that takes PaddingValues and cross-fades between pages when the screen given to the
 * constructor changes. The padding and every AppRoot state holder go to an AppRootAnimatedBody,
 * which AnimatedContent calls once for each visible target. AppRootBodyLambda takes the same
 * fields and renders the same body without a transition.
 */
package fr.dorsaza.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import fr.dorsaza.app.MainViewModel
import fr.dorsaza.app.UiState

internal class AppRootAnimatedTabs(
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
    @Composable
    override fun invoke(pad: PaddingValues) {
            // The outgoing page fades out over 0–120 ms. The incoming page waits 50 ms, then fades
            // in over 240 ms and is fully shown at 290 ms. The two pages therefore overlap from 50
            // to 120 ms. targetState is the screen field, so a fade runs only when this object is
            // rebuilt with a different screen.
            AnimatedContent(
            targetState = screen,
            transitionSpec = {
                fadeIn(animationSpec = tween(240, delayMillis = 50)) togetherWith
                    fadeOut(animationSpec = tween(120))
            },
            label = "onglet",
            content = AppRootAnimatedBody(pad, simple, quickTypeState, screenState, editingIdState, presetTypeState, presetPersonState, historyState, payingFundIdState, sheetModeState, vm, personNameState, tontineSummary, uiState),
        )
    }
}
