/*
 * Adapts MainViewModel.setMomoChoice into a callback taking a contact, then its choice, in the
 * view model's order.
 */
package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel
import fr.dorsaza.core.MomoChoice
import fr.dorsaza.core.MomoContact

internal class AppRootSetMomoChoice(private val viewModel: MainViewModel) : (MomoContact, MomoChoice) -> Unit {
    override fun invoke(contact: MomoContact, choice: MomoChoice) {
        viewModel.setMomoChoice(contact, choice)
    }
}
