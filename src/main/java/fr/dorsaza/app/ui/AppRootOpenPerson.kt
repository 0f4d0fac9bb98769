/*
 * Turns the navigation state holders into a (String) -> Unit callback that calls
 * appRootOpenPerson.
 */
package fr.dorsaza.app.ui

import androidx.compose.runtime.MutableState

class AppRootOpenPerson(
    private val screen: MutableState<Screen>,
    private val editingId: MutableState<String?>,
    private val presetType: MutableState<String?>,
    private val presetPerson: MutableState<String?>,
    private val history: MutableState<String>,
    private val personName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(name: String) {
        // Only the name comes from the caller; the six holders captured at construction are
        // forwarded unchanged.
        appRootOpenPerson(screen, editingId, presetType, presetPerson, history, personName, name)
    }
}
