/*
 * Holds repo, path and a token-present flag, never the token itself.
 */
package fr.dorsaza.app

data class SettingsSnapshot(
    val repo: String,
    val path: String,
    val hasToken: Boolean,
)
