package fr.dorsaza.app.ui

import androidx.compose.runtime.MutableState
import fr.dorsaza.core.Operation

/**
 * Parameter order differs from the other AppRoot* classes: editingId comes first and screen fourth, the
 * order appRootEdit expects.
 */
internal class AppRootEditOperation(
    private val editingId: MutableState<String?>,
    private val presetType: MutableState<String?>,
    private val presetPerson: MutableState<String?>,
    private val screen: MutableState<Screen>,
    private val history: MutableState<String>
) : (Operation) -> Unit {
    override fun invoke(operation: Operation) {
        appRootEdit(editingId, presetType, presetPerson, screen, history, operation)
    }
}
