/*
 * Builds the settings screen as a composable lambda. Each composition reads the current UI state,
 * look and mode through the appRoot helpers and takes a settings snapshot from the view model. It
 * then hands SettingsScreen a set of remembered callbacks. View-model actions are keyed on vm, and
 * navigation callbacks on the shared holders, so they keep their identity across recompositions.
 */
package fr.dorsaza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import fr.dorsaza.app.Look
import fr.dorsaza.app.MainViewModel
import fr.dorsaza.app.Mode
import fr.dorsaza.app.SettingsSnapshot
import fr.dorsaza.app.UiState

internal class AppRootSettingsContent(
    private val vm: MainViewModel,
    private val screen: MutableState<Screen>,
    private val editingId: MutableState<String?>,
    private val presetType: MutableState<String?>,
    private val presetPerson: MutableState<String?>,
    private val history: MutableState<String>,
    private val uiState: State<UiState>,
    private val lookState: State<Look>,
    private val modeState: State<Mode>
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        val state: UiState = appRootUiState(uiState)
        // This call is not wrapped in remember, so settingsSnapshot runs on every recomposition of
        // this lambda.
        val snapshot: SettingsSnapshot = vm.settingsSnapshot()
        val look: Look = appRootLook(lookState)
        val mode: Mode = appRootMode(modeState)
        val setLook: (Look) -> Unit = remember(vm) {
            { look -> vm.setLook(look) }
        }
        val setMode: (Mode) -> Unit = remember(vm) {
            { mode -> vm.setMode(mode) }
        }
        // Bound references keep the view model's own signatures, and remember(vm) returns the same
        // reference until vm changes.
        val saveSettings: (String, String, String?) -> String? = remember(vm) {
            vm::saveSettings
        }
        // This has a suspending type, so SettingsScreen must call it from a coroutine.
        val testConnection: suspend (String, String, String?) -> String = remember(vm) {
            vm::testConnection
        }
        val syncNow: () -> Unit = remember(vm) {
            { vm.syncNow() }
        }
        // The keys list every holder passed to appRootNavigate, so replacing any one of them
        // rebuilds the lambda.
        val openAbout: () -> Unit = remember(screen, editingId, presetType, presetPerson, history) {
            {
                appRootNavigate(screen, editingId, presetType, presetPerson, history, Screen.ABOUT)
            }
        }
        val goBack: () -> Unit = remember(history, screen) {
            { appRootBack(history, screen) }
        }
        SettingsScreen(
            state,
            snapshot,
            look,
            mode,
            setLook,
            setMode,
            saveSettings,
            testConnection,
            syncNow,
            openAbout,
            goBack
        )
    }
}
