/*
 * Adapts MainViewModel.addMomoText into a plain (String) -> Unit callback.
 */
package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel

internal class AppRootAddMomoText(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.addMomoText(text)
    }
}
