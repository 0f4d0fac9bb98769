package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel

/** Référence à [MainViewModel.deleteCategory]. */
internal class AppRootDeleteCategoryRef(
    private val vm: MainViewModel,
) : (String) -> Unit {
    /**
     * Forwards the name as given; nothing is confirmed or checked here.
     */
    override fun invoke(category: String) = vm.deleteCategory(category)
}
