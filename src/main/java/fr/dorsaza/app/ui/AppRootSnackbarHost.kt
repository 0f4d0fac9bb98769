/*
 * Wraps SnackbarHost in a no-argument composable so the given SnackbarHostState can fill a slot.
 */
package fr.dorsaza.app.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class AppRootSnackbarHost(private val snackbar: SnackbarHostState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Snackbars shown through this same state appear here.
        SnackbarHost(snackbar)
    }
}
