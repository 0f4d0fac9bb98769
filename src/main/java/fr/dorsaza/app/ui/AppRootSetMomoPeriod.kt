/*
 * Adapts MainViewModel.setMomoPeriod into an (Int) -> Unit callback passing days unchanged.
 */
package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel

internal class AppRootSetMomoPeriod(private val viewModel: MainViewModel) : (Int) -> Unit {
    override fun invoke(days: Int) {
        viewModel.setMomoPeriod(days)
    }
}
