package fr.dorsaza.app.ui

import androidx.compose.runtime.MutableState

/**
 * Same holders as AppRootOpenPerson without personName; it takes no argument from the caller.
 */
class AppRootOpenMomoImport(
    private val screen: MutableState<Screen>,
    private val editingId: MutableState<String?>,
    private val presetType: MutableState<String?>,
    private val presetPerson: MutableState<String?>,
    private val history: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        appRootOpenMomoImport(screen, editingId, presetType, presetPerson, history)
    }
}
