/*
 * Drives MainActivity under Robolectric and the Compose test rule to check GitHub sync from end to
 * end. It covers settings validation and connection tests, look and mode persistence, SyncWorker
 * scheduling and results, passphrase encryption of the remote file, and the warning banner. Each
 * test gets a FakeGitHub host from TestHosts with an empty "moi/ban" repository. It launches
 * activities through start() so that stop() can close them, and calls runSyncs() to push queued
 * "synchro" work through WorkManager's test driver. Taps reach app.settings and app.repository,
 * the worker writes the FakeGitHub file, and the assertions read both sides back.
 */
package fr.dorsaza.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import fr.dorsaza.app.ui.display
import fr.dorsaza.core.Document
import fr.dorsaza.core.DocumentCodec
import fr.dorsaza.core.EncryptedRemoteStore
import fr.dorsaza.core.FinanceRepository
import fr.dorsaza.core.GitHubRemoteStore
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation
import fr.dorsaza.core.PassphraseCrypto
import fr.dorsaza.core.SyncEngine
import fr.dorsaza.core.SyncResult
import fr.dorsaza.stubs.FakeGitHub
import fr.dorsaza.stubs.TestHosts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/** GitHub sync from MainActivity, against the GitHub and Keystore stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SyncTest {
    /**
     * In JUnit a lower order means an outer rule, so FreshApp is applied before the compose rule
     * and undone after it.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    /**
     * The empty rule launches nothing itself: activities come from ActivityScenario in start(),
     * and the rule finds nodes in whichever one is up.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * Set in hosts() before each test and closed in stop() after it.
     */
    private lateinit var github: FakeGitHub
    private val token = TestHosts.TOKEN

    @Before fun hosts() {
        // Every test relies on this repository; the file inside it is absent until a test or a
        // sync writes it.
        github = TestHosts.start().apply { createRepo("moi/ban") }
    }

    /**
     * lookAndMode removes or clears the scenarios it closes itself, so stop() only closes the ones
     * still open.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closed after the test, so no composition is left waiting for a frame that never comes. */
    private fun start() = launchMain().also { scenarios += it }

    /**
     * Scenarios are closed before the host, so no activity is left running against a closed
     * server.
     */
    @After fun stop() {
        scenarios.forEach { it.close() }
        github.close()
    }

    /**
     * By default the text must match exactly; waitUntil polls for up to 20 seconds and then fails
     * the test.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.waitUntil("« $text » shown", 20_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Always matches by substring, so a message's opening words are enough to wait for the whole
     * banner to go.
     */
    private fun gone(text: String) =
        rule.waitUntil("« $text » gone", 20_000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }

    /** Scrolls to the node when it sits in a scrolling list, then taps it. */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Unlike click, the scroll here is not wrapped in runCatching, so the field must sit in a
     * scrolling container.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * Réglages is reached only through the Plus screen, so both taps are needed in this order.
     */
    private fun openSettings() { click("Plus"); click("Réglages") }

    /** Runs the pending one-time syncs in order, as WorkManager does once the network is there. */
    private fun runSyncs() {
        val work = WorkManager.getInstance(app)
        // The !! makes the test fail at once if WorkManager was not set up for testing.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Each round runs one enqueued request, and the loop stops early once none is left; five
        // rounds cover a run that re-enqueues itself after the first.
        repeat(5) {
            // The return leaves runSyncs entirely, not just this round.
            val next = work.getWorkInfosForUniqueWork("synchro").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED } ?: return
            // The test driver runs a request only once both its constraints and its initial delay
            // are marked as met.
            driver.setAllConstraintsMet(next.id)
            driver.setInitialDelayMet(next.id)
            rule.waitUntil("sync ${next.id} done", 20_000) {
                // A run counts its attempt as it starts; it is over once finished or enqueued again.
                work.getWorkInfoById(next.id).get()!!.let {
                    // runAttemptCount is captured before the run, so an ENQUEUED state with a
                    // higher count marks a retry rather than the untouched request.
                    it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > next.runAttemptCount
                }
            }
        }
    }

    /**
     * Builds SyncWorker outside WorkManager so the attempt number can be set directly; doWork runs
     * inside runBlocking on the calling thread.
     */
    private fun runWorker(attempt: Int = 0) =
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).setRunAttemptCount(attempt).build().doWork() }

    /**
     * The errors appear in a fixed order: repository format, then file path, then token, each only
     * once the field before it is valid.
     */
    @Test fun settings() {
        start()
        openSettings()
        // Missing slash, so it fails the owner/name check.
        type("Dépôt (propriétaire/nom)", "moi ban")
        click("Enregistrer les réglages")
        shows("Le dépôt doit être de la forme proprietaire/nom")
        type("Dépôt (propriétaire/nom)", "moi/ban")
        // A single space counts as an empty file name.
        type("Chemin du fichier", " ")
        click("Enregistrer les réglages")
        shows("Le nom du fichier est vide")
        type("Chemin du fichier", "ban/finances.json")
        click("Enregistrer les réglages")
        shows("Saisis un jeton d'accès")

        // The host refuses any token it did not issue, so this one is rejected.
        type("Jeton d'accès", "faux-jeton")
        click("Tester la connexion")
        shows("Jeton refusé ou expiré")
        type("Jeton d'accès", token)
        click("Tester la connexion")
        shows("Connexion réussie. Le fichier n'existe pas encore : il sera créé à la première synchro.")
        // "{}" is valid JSON but has no version number, so the connection test reports the file as
        // invalid instead of missing.
        github.putFile("moi/ban", "ban/finances.json", "{}")
        click("Tester la connexion")
        shows("Connexion réussie, mais le fichier existant n'est pas valide : Numéro de version absent ou invalide")
        // An encoded empty Document is enough to pass the validity check.
        github.putFile("moi/ban", "ban/finances.json", DocumentCodec.encode(Document()))
        click("Tester la connexion")
        shows("Connexion réussie : fichier trouvé et valide.")

        click("Enregistrer les réglages")
        shows("Réglages enregistrés. Synchronisation en cours…")
        // Saving stores exactly the three typed values as one SyncConfig.
        assertEquals(SyncConfig("moi/ban", "ban/finances.json", token), app.settings.load())
        shows("En attente de synchronisation")
        shows("Dernière synchronisation : jamais")
        click("Synchroniser maintenant")
        runSyncs()
        shows("Synchronisé")
        // lastSyncAt is non-null only after the sync succeeds, and the screen formats it with the
        // same display() helper.
        shows("Dernière synchronisation : " + display(app.repository.state().lastSyncAt!!))
    }

    /**
     * The choices must survive leaving settings, recreating the activity, and a full relaunch.
     */
    @Test fun lookAndMode() {
        val scenario = start()
        openSettings()
        click("Classique")
        click("Complet")
        rule.onNodeWithText("Classique").assertIsSelected()
        rule.onNodeWithText("Complet").assertIsSelected()
        // Two back presses leave Réglages and then Plus to return home.
        repeat(2) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        shows("Ce mois-ci") // the Classique home, shown at once
        scenario.recreate()
        shows("Ce mois-ci")
        // Removed before closing so that stop() does not close it a second time.
        scenarios.remove(scenario)
        scenario.close()
        start()
        shows("Ce mois-ci")
        openSettings()
        rule.onNodeWithText("Classique").assertIsSelected()
        rule.onNodeWithText("Complet").assertIsSelected()
        // Classique + Simple: Home has no bottom bar, its header still leads to Plus, so the look can be changed back.
        click("Simple")
        // All activities are closed and relaunched, so the new Simple mode applies from the first
        // frame.
        scenarios.onEach { it.close() }.clear()
        start()
        shows("Plus d'actions")
        openSettings()
        click("Citron")
        rule.onNodeWithText("Citron").assertIsSelected()
    }

    @Test fun worker() {
        // Robolectric runs FinanceApp.onCreate before the test WorkManager exists: start the app again on it.
        app.onCreate()
        val work = WorkManager.getInstance(app)
        // Starting the app enqueues the periodic work exactly once under its own unique name,
        // apart from the one-time "synchro" work.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("synchro-periodique").get().single().state)

        // The remote file already holds an income written elsewhere, so the sync has to pull it
        // while pushing the new local category.
        app.settings.save("moi/ban", "finances.json", token)
        val salary = Operation("op-tablette", OpType.INCOME, 50_000, LocalDate.now(), "Salaire", updatedAt = Instant.now())
        github.putFile("moi/ban", "finances.json", DocumentCodec.encode(Document(operations = listOf(salary))))
        val scenario = start()
        // A second entry appears after the change, so the later request does not replace the first
        // one.
        assertEquals(1, work.getWorkInfosForUniqueWork("synchro").get().size) // on opening
        scenario.onActivity { ViewModelProvider(it)[MainViewModel::class.java].addCategory("Voyages") }
        assertEquals(2, work.getWorkInfosForUniqueWork("synchro").get().size) // after a change
        runSyncs()
        val runs = work.getWorkInfosForUniqueWork("synchro").get()
        // The list is the failure message, so any run that did not succeed shows its state.
        assertTrue(runs.toString(), runs.all { it.state == WorkInfo.State.SUCCEEDED })
        assertTrue(DocumentCodec.decode(github.file("moi/ban", "finances.json")!!).categories.any { it.name == "Voyages" })
        val local = app.repository.state()
        assertTrue(local.document.operations.any { it.label == "Salaire" })
        // After a successful two-way merge, nothing local is left unpushed and the sync time is
        // recorded.
        assertFalse(local.dirty)
        assertNotNull(local.lastSyncAt)

        System.setProperty("ban.github.api", "http://127.0.0.1:1") // nothing listens there
        // An unreachable host gives a retry on the first attempt but a failure at attempt 8, so
        // retries stop after a bounded number of runs.
        assertEquals(Result.retry(), runWorker())
        assertEquals(Result.failure(), runWorker(attempt = 8))
        System.setProperty("ban.github.api", github.baseUrl)
        // A refused token fails at once, even on attempt 0, and the message is stored as lastError
        // for the banner.
        app.settings.save("moi/ban", "finances.json", "jeton-revoque")
        assertEquals(Result.failure(), runWorker())
        assertEquals("Jeton refusé ou expiré", app.repository.state().lastError)
    }

    @Test fun encryption() {
        app.settings.save("moi/ban", "finances.json", token)
        // The expense exists before encryption is turned on, so the next push must hide an
        // existing label.
        app.repository.addOperation(OpType.EXPENSE, 2_500, LocalDate.now(), "Marché", null, "")
        start()
        click("Plus")
        click("Sécurité et sauvegarde")
        type("Phrase secrète", "notre phrase secrète")
        type("Confirmation", "notre phrase secrète")
        click("Activer le chiffrement")
        shows("Chiffrement activé. La prochaine synchronisation réécrit ta copie GitHub chiffrée.")
        runSyncs()
        val file = github.file("moi/ban", "finances.json")!!
        // The encrypted file starts with the "BANENC1 " prefix and no longer contains any label in
        // clear.
        assertTrue(file.startsWith("BANENC1 "))
        assertFalse(file.contains("Marché"))

        // A second device with the same passphrase reads it.
        val tablet = FinanceRepository(FileLocalStore(File(app.cacheDir, "tablette").apply { mkdirs() }))
        val remote = GitHubRemoteStore(github.baseUrl, "moi/ban", "finances.json", token)
        // The tablet starts with no local data, so the sync only pulls and reports pushed = false.
        assertEquals(SyncResult.Success(pushed = false), SyncEngine(tablet, EncryptedRemoteStore(remote, PassphraseCrypto("notre phrase secrète"))).sync())
        assertTrue(tablet.state().document.operations.any { it.label == "Marché" })

        // A wrong passphrase on the phone: its error, and the file stays.
        app.settings.setEncryption(true, "une autre phrase")
        // A wrong passphrase is a failure, not a retry, and the worker writes nothing remotely.
        assertEquals(Result.failure(), runWorker())
        assertEquals("Phrase secrète incorrecte, ou fichier abîmé. Le fichier distant n'a pas été modifié.", app.repository.state().lastError)
        // The remote file is identical to the one read before the wrong passphrase was set.
        assertEquals(file, github.file("moi/ban", "finances.json"))
    }

    /**
     * Three banner states are checked: never synced, sync failed, and synced long ago; a manual
     * sync clears the first two.
     */
    @Test fun warningBanner() {
        app.settings.save("moi/ban", "finances.json", token)
        start()
        shows("Ta copie GitHub n'a jamais été synchronisée.")
        // The error is recorded straight into the repository, and the UI picks it up without any
        // user action.
        app.repository.recordError("Jeton refusé ou expiré")
        shows("La synchronisation GitHub a échoué : Jeton refusé ou expiré")
        click("Synchroniser")
        runSyncs()
        gone("La synchronisation GitHub")
        gone("Ta copie GitHub")
        // Marks the current document as synced seven days earlier, so the age banner counts 7
        // days.
        app.repository.markSynced(app.repository.state().document, Instant.now().minus(Duration.ofDays(7)))
        shows("Ta copie GitHub date d'il y a 7 jours.")
    }
}
