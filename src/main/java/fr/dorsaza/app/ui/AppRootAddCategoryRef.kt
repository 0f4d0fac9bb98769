/*
 * Wraps MainViewModel.addCategory as a (String) -> Unit object and passes each category string on
 * unchanged.
 */
package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel

/** Référence à [MainViewModel.addCategory]. */
internal class AppRootAddCategoryRef(
    private val vm: MainViewModel,
) : (String) -> Unit {
    override fun invoke(category: String) = vm.addCategory(category)
}
