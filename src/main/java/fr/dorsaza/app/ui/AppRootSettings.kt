package fr.dorsaza.app.ui

import androidx.compose.runtime.Composable
import fr.dorsaza.app.Look
import fr.dorsaza.app.MainViewModel
import fr.dorsaza.app.Mode
import fr.dorsaza.app.UiState

/**
 * L'écran des réglages tel qu'AppRoot l'affiche : même appel de [SettingsScreen] que
 * [AppRootSettingsContent], « À propos » passant par [navigate].
 */
@Composable
fun AppRootSettings(
    vm: MainViewModel,
    navigate: (Screen) -> Unit,
    state: UiState,
    look: Look,
    mode: Mode,
    onBack: () -> Unit,
) {
    SettingsScreen(
        state,
        vm.settingsSnapshot(),
        look,
        mode,
        vm::setLook,
        vm::setMode,
        vm::saveSettings,
        vm::testConnection,
        vm::syncNow,
        { navigate(Screen.ABOUT) },
        onBack,
    )
}
