/*
 * Exposes MainViewModel.previousMonth as a no-argument callback for UI handlers.
 */
package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel

internal class AppRootPreviousMonth(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.previousMonth()
    }
}
