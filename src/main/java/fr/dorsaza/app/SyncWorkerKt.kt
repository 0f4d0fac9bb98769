@file:JvmName("SyncWorkerKt")

package fr.dorsaza.app

import fr.dorsaza.core.EncryptedRemoteStore
import fr.dorsaza.core.GitHubRemoteStore
import fr.dorsaza.core.PassphraseCrypto
import fr.dorsaza.core.RemoteStore

/**
 * Base URL of the GitHub REST API, with no trailing slash.
 */
const val GITHUB_API = "https://api.github.com"

/**
 * Le fichier distant de la synchro : GitHub, chiffré par la phrase secrète quand le chiffrement
 * est activé. L'adresse de l'API vient de la propriété système « ban.github.api » ([GITHUB_API]
 * par défaut).
 *
 * Throws IllegalArgumentException when encryption is on but no passphrase is stored, so plaintext
 * is never pushed, or when the GitHub settings are invalid.
 */
fun buildRemote(settings: SecureSettings, config: SyncConfig): RemoteStore {
    val github = GitHubRemoteStore(System.getProperty("ban.github.api", GITHUB_API), config.repo, config.path, config.token)
    if (!settings.encryptionEnabled()) return github
    val passphrase = requireNotNull(settings.passphrase()) { "Chiffrement activé, mais aucune phrase secrète n'est enregistrée" }
    return EncryptedRemoteStore(github, PassphraseCrypto(passphrase))
}
