package fr.dorsaza.core

/**
 * Décorateur chiffrant un [RemoteStore] via un [PassphraseCrypto].
 *
 * - `read()` : un fichier chiffré est déchiffré ; un fichier en clair est servi en clair,
 *   suivi d'un saut de ligne.
 * - `write()` : le contenu est chiffré avant stockage.
 *
 * Le `sha` transite inchangé.
 */
class EncryptedRemoteStore(
    private val inner: RemoteStore,
    private val crypto: PassphraseCrypto,
) : RemoteStore {
    override fun read(): RemoteFile? {
        val file = inner.read() ?: return null
        // Each file is checked on its own, so a remote file stored in plaintext can still be read.
        return if (PassphraseCrypto.isEncrypted(file.content)) {
            RemoteFile(crypto.decrypt(file.content), file.sha)
        } else {
            RemoteFile(file.content + "\n", file.sha)
        }
    }

    /**
     * Every write is encrypted, so a plaintext remote file becomes encrypted the next time it is
     * saved.
     */
    override fun write(content: String, sha: String?): String =
        inner.write(crypto.encrypt(content), sha)
}
