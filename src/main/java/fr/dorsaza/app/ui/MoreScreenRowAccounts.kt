/*
 * Adds the accounts menu row; its lambda passes Screen.ACCOUNTS to onGo, so the caller decides how
 * to navigate.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreScreenRowAccounts(
    onGo: (Screen) -> Unit,
) {
    MenuRow(BanIcons.wallet, "Mes comptes", "Espèces, MoMo, virements, corriger un solde") { onGo(Screen.ACCOUNTS) }
}
