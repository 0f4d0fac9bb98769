package fr.dorsaza.app.ui

import fr.dorsaza.app.MainViewModel

/** Référence à [MainViewModel.renameCategory]. */
internal class AppRootRenameCategoryRef(
    private val vm: MainViewModel,
) : (String, String) -> Unit {
    /**
     * Argument order matters: category id first, then the new name.
     */
    override fun invoke(id: String, newName: String) =
        vm.renameCategory(id, newName)
}
