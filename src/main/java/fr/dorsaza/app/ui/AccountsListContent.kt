/*
 * Packages account-list rendering as a (LazyListScope) -> Unit value, so it can be passed where
 * lazy list content is expected; each invocation hands the stored UI state, callbacks and mutable
 * form states to addAccountsContent.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import fr.dorsaza.app.UiState

class AccountsListContent(
    private val uiState: UiState,
    private val editing: MutableState<*>,
    private val onAdd: () -> Unit,
    private val onEdit: (Any?) -> Unit,
    private val selected: MutableState<*>,
    private val name: MutableState<*>,
    private val balance: MutableState<*>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
            // Passes the held arguments unchanged, with the receiving scope last, so each call
            // emits items into whichever list scope it is given.
            addAccountsContent(
                uiState,
                editing,
                onAdd,
                onEdit,
                selected,
                name,
                balance,
                listScope
            )
        }
}
