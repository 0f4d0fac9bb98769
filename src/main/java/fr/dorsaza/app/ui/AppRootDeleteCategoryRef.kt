package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel

/** Référence à [MainViewModel.deleteCategory]. */
internal class AppRootDeleteCategoryRef(
    private val vm: MainViewModel,
) : (String) -> Unit {
    /**
     * Forwards the id as given; nothing is confirmed or checked here.
     */
    override fun invoke(id: String) = vm.deleteCategory(id)
}
