/*
 * Drives SyncEngine between FinanceRepository devices, each with its own in-memory LocalStore, and
 * a remote held in memory whose writes succeed only when the caller passes the current sha. All
 * devices read their clock from the mutable now, which deletionsTravelBothWays moves forward to
 * order edits made on different devices. Each case checks what a sync leaves behind: the remote
 * content and version, the merged live labels on every side, and the stored dirty flag, lastError
 * and status. That includes remote content the engine cannot read, which must stay exactly as it
 * was.
 */
package fr.dorsaza.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.LocalDate

/** The branches of SyncEngine (pull, merge, push, retry, errors), against a remote file kept in memory. */
class SyncRulesTest {
    /** One remote file with its sha; [onWrite] lets another device write first (a conflict). */
    private class MemoryRemote(var file: RemoteFile? = null) : RemoteStore {
        /**
         * Counts successful writes, so the shas run sha1, sha2 and so on;
         * firstPushThenNothingToPush uses it to see that a second sync made no commit.
         */
        var version = 0
        var reads = 0
        var onWrite: (() -> Unit)? = null
        override fun read(): RemoteFile? = file.also { reads++ }
        override fun write(content: String, sha: String?): String {
            // The hook is cleared before it runs, so a sync started from inside it writes normally
            // instead of calling the hook again.
            onWrite?.let { onWrite = null; it() }
            // A null sha matches only a missing file, so the first write to an empty remote passes
            // and any later one must quote the current sha.
            if (sha != file?.sha) throw RemoteConflictException("Le fichier a été modifié entre-temps")
            return put(content)
        }
        fun put(content: String): String = "sha${++version}".also { file = RemoteFile(content, it) }
        fun document() = DocumentCodec.decode(file!!.content)
    }

    private class MemoryStore : LocalStore {
        var state: StoredState? = null
        override fun load() = state
        override fun save(state: StoredState) { this.state = state }
    }

    private var now = Instant.parse("2025-03-01T10:00:00Z")
    /**
     * Each device keeps its own store but reads the shared now, so stamps made after now moves are
     * newer on every device.
     */
    private fun device() = FinanceRepository(MemoryStore(), clock = { now })
    private fun FinanceRepository.spend(label: String) =
        addOperation(OpType.EXPENSE, 1500, LocalDate.of(2025, 3, 1), label, null, "")
    private fun Document.live() = operations.filter { !it.deleted }.map { it.label }.sorted()

    @Test fun firstPushThenNothingToPush() {
        val remote = MemoryRemote()
        val phone = device().apply { spend("Pain") }
        assertEquals(SyncResult.Success(pushed = true), SyncEngine(phone, remote, clock = { now }).sync())
        assertEquals(listOf("Pain"), remote.document().live())
        assertEquals(StoredState(phone.state().document, dirty = false, lastSyncAt = now), phone.state())
        // Same content on both sides: no new commit, still synced.
        assertEquals(SyncResult.Success(pushed = false), SyncEngine(phone, remote).sync())
        assertEquals(1, remote.version)
    }

    @Test fun conflictRereadsMergesAndRetries() {
        val remote = MemoryRemote()
        val other = device().apply { spend("Taxi") }
        val phone = device().apply { spend("Pain") }
        // The other device pushes between our read and our write.
        remote.onWrite = { SyncEngine(other, remote).sync() }
        assertEquals(SyncResult.Success(pushed = true), SyncEngine(phone, remote).sync())
        assertEquals(3, remote.reads) // ours, the other device's, our retry
        assertEquals(listOf("Pain", "Taxi"), remote.document().live())
        assertEquals(listOf("Pain", "Taxi"), phone.state().document.live())

        // Conflicts on every attempt: a retryable failure, not recorded as an error.
        val busy = object : RemoteStore by remote {
            override fun write(content: String, sha: String?): String = throw RemoteConflictException("conflit")
        }
        phone.spend("Café")
        val failure = SyncEngine(phone, busy, maxAttempts = 3).sync() as SyncResult.Failure
        assertEquals(ErrorKind.CONFLICT, failure.kind)
        assertTrue(failure.retryable)
        assertNull(phone.state().lastError)
        assertTrue(phone.state().dirty)
    }

    @Test fun deletionsTravelBothWays() {
        val remote = MemoryRemote()
        val phone = device()
        val bread = phone.spend("Pain")
        val taxi = phone.spend("Taxi")
        SyncEngine(phone, remote).sync()
        val tablet = device()
        SyncEngine(tablet, remote).sync()
        assertEquals(listOf("Pain", "Taxi"), tablet.state().document.live())

        now = now.plusSeconds(60)
        tablet.deleteOperation(bread.id) // the tablet deletes one…
        phone.deleteOperation(taxi.id)   // …the phone the other, without syncing first
        // The tablet pushes its deletion, the phone pulls it, merges in its own and pushes both,
        // and the last tablet sync brings back the phone's.
        SyncEngine(tablet, remote).sync()
        SyncEngine(phone, remote).sync()
        SyncEngine(tablet, remote).sync()
        for (doc in listOf(remote.document(), phone.state().document, tablet.state().document)) {
            assertEquals(emptyList<String>(), doc.live())
            assertEquals(2, doc.operations.size) // tombstones are kept
        }

        // A later edit wins over an older deletion.
        now = now.plusSeconds(60)
        // bread still holds its live state from creation, so updating with it revives the
        // tombstoned row with a newer stamp.
        phone.updateOperation(bread.copy(label = "Pain complet"))
        SyncEngine(phone, remote).sync()
        SyncEngine(tablet, remote).sync()
        assertEquals(listOf("Pain complet"), tablet.state().document.live())
    }

    @Test fun unreadableRemoteIsNeverOverwritten() {
        val encrypted = PassphraseCrypto("bonne phrase", iterations = 1_000).encrypt(DocumentCodec.encode(Document()))
        val cases = listOf(
            encrypted to "Le fichier distant est chiffré : active le chiffrement et saisis ta phrase secrète. " +
                "Le fichier distant n'a pas été modifié.",
            "{\"version\": 5}\n" to "Format de fichier trop récent (version 5). Le fichier distant n'a pas été " +
                "modifié : mets l'application à jour.",
            "pas du json" to "Le fichier distant est invalide (JSON illisible",
        )
        for ((content, message) in cases) {
            val remote = MemoryRemote().apply { put(content) }
            val phone = device().apply { spend("Pain") }
            val failure = SyncEngine(phone, remote).sync() as SyncResult.Failure
            assertEquals(ErrorKind.INVALID_REMOTE, failure.kind)
            assertFalse(failure.retryable)
            // A prefix check, since the JSON message goes on with the parser's own text.
            assertTrue(failure.message, failure.message.startsWith(message))
            assertEquals(failure.message, phone.state().lastError)
            assertEquals(content, remote.file!!.content)
        }

        // Wrong passphrase.
        val remote = MemoryRemote().apply { put(encrypted) }
        val phone = device()
        // The wrapper holds a passphrase other than the one used to encrypt, so the content cannot
        // be decrypted.
        val failure = SyncEngine(phone, EncryptedRemoteStore(remote, PassphraseCrypto("autre phrase", 1_000))).sync()
        assertEquals(
            SyncResult.Failure(ErrorKind.INVALID_REMOTE, "Phrase secrète incorrecte, ou fichier abîmé. Le fichier distant n'a pas été modifié."),
            failure,
        )
        assertEquals(encrypted, remote.file!!.content)
    }

    @Test fun networkAndAuthFailures() {
        val phone = device()
        // Throws the same error from read and write, so the sync fails at its first remote call.
        fun failing(error: RemoteException) = object : RemoteStore {
            override fun read(): RemoteFile? = throw error
            override fun write(content: String, sha: String?): String = throw error
        }
        val offline = SyncEngine(phone, failing(RemoteNetworkException("Réseau indisponible : ConnectException"))).sync()
        assertEquals(SyncResult.Failure(ErrorKind.NETWORK, "Réseau indisponible : ConnectException"), offline)
        assertTrue((offline as SyncResult.Failure).retryable)
        // Network failures are retryable and, like conflicts, leave lastError empty; the auth
        // failure below is stored and turns the status to ERROR.
        assertNull(phone.state().lastError)

        val refused = SyncEngine(phone, failing(RemoteAuthException("Jeton refusé ou expiré"))).sync() as SyncResult.Failure
        assertEquals(ErrorKind.AUTH, refused.kind)
        assertFalse(refused.retryable)
        assertEquals("Jeton refusé ou expiré", phone.state().lastError)
        assertEquals(SyncStatus.ERROR, phone.status())

        // The next successful sync clears the error.
        SyncEngine(phone, MemoryRemote()).sync()
        assertEquals(SyncStatus.SYNCED, phone.status())
    }
}
