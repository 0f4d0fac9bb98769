/*
 * Wraps MainViewModel.clearMomo as a no-argument callback for UI event parameters.
 */
package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel

internal class AppRootClearMomo(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearMomo()
    }
}
