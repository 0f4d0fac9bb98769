package fr.dorsaza.app.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the state holders, not their values, so each call reads and writes the current navigation
 * state.
 */
class AppRootLambda13(
    private val screen: MutableState<Screen>,
    private val editingId: MutableState<String?>,
    private val presetType: MutableState<String?>,
    private val presetPerson: MutableState<String?>,
    private val history: MutableState<String>,
    private val extra: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        appRootLambda13(screen, editingId, presetType, presetPerson, history, extra, value)
    }
}
