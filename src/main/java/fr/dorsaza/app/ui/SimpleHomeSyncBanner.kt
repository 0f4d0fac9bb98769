/*
 * Places a SyncWarningBanner as one lazy-list item, passing along the warning text and the sync
 * callback.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SimpleHomeSyncBanner(
    private val warning: String,
    private val onSync: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SyncWarningBanner(text = warning, onSync = onSync)
    }
}
