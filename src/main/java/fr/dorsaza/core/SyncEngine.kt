/*
 * Reconciles the repository with a remote file in a pull-merge-push loop under one process-wide
 * lock. Each attempt reads the remote and refuses encrypted content. It then decodes and merges
 * into the repository, re-encodes, and writes only when the text differs. The write passes the sha
 * that was read, so a concurrent change raises a conflict and the next attempt re-reads. Remote
 * exceptions become typed failures. Only auth, not-found, invalid-remote and unexpected errors are
 * logged through recordError.
 */
package fr.dorsaza.core

import java.time.Instant

/**
 * Boucle de synchronisation pull-merge-push avec retry sur conflit.
 * Sérialisation globale : une seule synchronisation à la fois dans l'appli.
 */
class SyncEngine(
    private val repo: FinanceRepository,
    private val remote: RemoteStore,
    private val maxAttempts: Int = 3,
    private val clock: () -> Instant = { Instant.now() },
) {
    // GLOBAL_LOCK lives in the companion, so it is shared by every instance, even ones built on
    // different repositories.
    fun sync(): SyncResult = synchronized(GLOBAL_LOCK) {
        try {
            repeat(maxAttempts) {
                val read = remote.read()
                // This check runs before decoding, so encrypted remote content is neither decoded
                // nor overwritten.
                if (read != null && PassphraseCrypto.isEncrypted(read.content)) {
                    throw RemoteDecryptException(
                        "Le fichier distant est chiffré : active le chiffrement et saisis ta phrase secrète",
                    )
                }
                val remoteDoc = read?.let { DocumentCodec.decode(it.content) }
                // With no remote file, the read is null and the merge uses an empty Document; the
                // write then gets a null sha.
                val merged = repo.mergeRemote(remoteDoc ?: Document())
                val content = DocumentCodec.encode(merged)
                // The fresh encoding is compared with the remote text; if they match, the write is
                // skipped and pushed is false.
                val unchanged = read != null && content == read.content
                if (!unchanged) {
                    try {
                        remote.write(content, read?.sha)
                    } catch (e: RemoteConflictException) {
                        // This moves on to the next attempt with a fresh read; after maxAttempts
                        // conflicts the CONFLICT failure is returned. With maxAttempts at zero,
                        // that failure comes at once.
                        return@repeat
                    }
                }
                // Reached only after a successful write or when no write was needed.
                repo.markSynced(merged, clock())
                return SyncResult.Success(pushed = !unchanged)
            }
            SyncResult.Failure(ErrorKind.CONFLICT, "Le fichier change trop souvent, nouvel essai plus tard")
        } catch (e: RemoteNetworkException) {
            // Network failures and exhausted conflicts are returned without a recordError call.
            SyncResult.Failure(ErrorKind.NETWORK, e.message ?: "Réseau indisponible")
        } catch (e: RemoteAuthException) {
            fail(ErrorKind.AUTH, e.message ?: "Accès refusé")
        } catch (e: RemoteNotFoundException) {
            fail(ErrorKind.NOT_FOUND, e.message ?: "Dépôt introuvable")
        } catch (e: RemoteDecryptException) {
            // Le remote n'est PAS réécrit — erreur terminale dédiée.
            fail(ErrorKind.INVALID_REMOTE, "${e.message}. Le fichier distant n'a pas été modifié.")
        } catch (e: UnsupportedVersionException) {
            // Le remote n'est PAS réécrit — erreur terminale dédiée suggérant une mise à jour.
            fail(
                ErrorKind.INVALID_REMOTE,
                "${e.message}. Le fichier distant n'a pas été modifié : mets l'application à jour.",
            )
        } catch (e: InvalidDocumentException) {
            // Idem : fichier distant illisible, le remote reste intact.
            fail(ErrorKind.INVALID_REMOTE, "Le fichier distant est invalide (${e.message}). Il n'a pas été modifié.")
        } catch (e: Exception) {
            fail(ErrorKind.OTHER, "Erreur inattendue : ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun fail(kind: ErrorKind, message: String): SyncResult.Failure {
        repo.recordError(message)
        return SyncResult.Failure(kind, message)
    }

    private companion object {
        val GLOBAL_LOCK = Any()
    }
}
