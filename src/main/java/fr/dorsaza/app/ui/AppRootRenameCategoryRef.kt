package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel

/** Référence à [MainViewModel.renameCategory]. */
internal class AppRootRenameCategoryRef(
    private val vm: MainViewModel,
) : (String, String) -> Unit {
    /**
     * Argument order matters: current name first, then the new one.
     */
    override fun invoke(category: String, newName: String) =
        vm.renameCategory(category, newName)
}
