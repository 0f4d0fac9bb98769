package fr.dorsaza.app.ui

import androidx.compose.runtime.MutableState

/**
 * Same holders as AppRootLambda13 without extra; it takes no argument from the caller.
 */
class AppRootLambda25(
    private val screen: MutableState<Screen>,
    private val editingId: MutableState<String?>,
    private val presetType: MutableState<String?>,
    private val presetPerson: MutableState<String?>,
    private val history: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        appRootLambda25(screen, editingId, presetType, presetPerson, history)
    }
}
