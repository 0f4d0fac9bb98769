/*
 * Drives the « Sécurité et sauvegarde » screen of MainActivity, with Robolectric shadows standing
 * in for system services: KeyguardManager for the device lock, AlarmManager and
 * NotificationManager for the evening reminder, and the content resolver for export. Activities
 * the app starts for a result, the file picker and credential confirmation, are answered by
 * `answer`, which takes the next started intent and feeds a result back. Time in the background is
 * simulated by stopping the scenario, advancing the system clock and resuming. Export and import
 * finish in the background, so `expectMessage` waits for AppSecurity's message to change before
 * looking for it on screen.
 */
package fr.dorsaza.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import fr.dorsaza.core.Document
import fr.dorsaza.core.DocumentCodec
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation
import fr.dorsaza.core.PassphraseCrypto
import fr.dorsaza.stubs.FakeAndroidKeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * « Sécurité et sauvegarde », ouvert depuis l'écran « Plus » de MainActivity : verrouillage, masquage de
 * l'écran, rappel du soir, chiffrement, export et import, avec les messages d'AppSecurity à l'écran.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SecurityTest {
    /**
     * FreshApp is the outer rule, so its setup runs before the compose rule.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * Set by openSecurity or by the test itself; the activity-based properties below fail if read
     * earlier.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * onActivity runs its block before returning, so the activity can be captured; each read
     * returns the scenario's current activity.
     */
    private val activity: MainActivity get() { var a: MainActivity? = null; scenario.onActivity { a = it }; return a!! }
    /**
     * AppSecurity is taken from the activity's own MainViewModel, the same instance the screen
     * shows messages from.
     */
    private val security: AppSecurity get() = ViewModelProvider(activity)[MainViewModel::class.java].security
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun openSecurity() {
        scenario = launchMain()
        rule.onNodeWithText("Plus").performClick()
        rule.onNodeWithText("Sécurité et sauvegarde").performScrollTo().performClick()
    }

    /**
     * Each toggle is found through a sibling holding its row's title, so switches are targeted by
     * their label.
     */
    private fun switch(title: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(title)))

    /** Fait défiler l'écran jusqu'au texte : échoue s'il n'y est pas. */
    private fun shows(text: String) {
        rule.waitForIdle()
        // Substring matching lets a test give only the start of a long message.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }

    private fun click(text: String) {
        // The target may sit below the fold, so the scrollable container is scrolled to it before
        // clicking.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    /** Le verrou de l'appareil, tel que le lisent isDeviceSecure() et createConfirmDeviceCredentialIntent(). */
    private fun deviceLock(on: Boolean) = shadowOf(app.getSystemService(KeyguardManager::class.java)).run {
        setIsDeviceSecure(on)
        // The overload keyed by user id is set as well, for user 0, so both ways of reading the
        // lock agree.
        setIsDeviceSecure(0, on)
    }

    /** L'app passe [ms] millisecondes en arrière-plan, sur l'horloge qu'AppSecurity lit (elapsedRealtime). */
    private fun away(ms: Long) {
        // CREATED stops the activity, as if the user had left the app.
        scenario.moveToState(Lifecycle.State.CREATED)
        // Advances the elapsed-realtime clock AppSecurity compares on return.
        ShadowSystemClock.advanceBy(ms, TimeUnit.MILLISECONDS)
        // Resuming is the point where the absence is checked against the lock delay.
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    /** Répond à l'activité lancée par l'app (sélecteur de fichier, verrou) et la renvoie. */
    private fun answer(action: String, code: Int, data: Intent? = null): Intent {
        // Removes the pending intent, so each call answers exactly one started activity.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Fails at once if the app started a different activity than expected.
        assertEquals(action, started.action)
        shadowOf(activity).receiveResult(started, code, data)
        rule.waitForIdle()
        return started
    }

    /** Attend le message qu'écrit l'export ou l'import (en arrière-plan), puis le cherche à l'écran. */
    private fun expectMessage(start: String, action: () -> Unit) {
        // Read before the action so a change can be detected; an action whose message equals the
        // previous one would time out here.
        val before = security.message.value
        action()
        // Waits up to 10 seconds for the background work to write its message.
        rule.waitUntil(10_000) { security.message.value != before }
        val message = security.message.value.orEmpty()
        // The message itself is the failure text, so a mismatch shows what was written.
        assertTrue(message, message.startsWith(start))
        shows(start)
    }

    private fun importText(text: String, start: String) = expectMessage(start) {
        // The content to import is written to a cache file and handed to the app as the picker's
        // chosen document.
        val file = File(app.cacheDir, "import.json").apply { writeText(text) }
        click("Importer")
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun lock() {
        openSecurity()
        // Without a device lock the switch refuses to turn on and explains why.
        deviceLock(false)
        switch("Verrouillage").performClick().assertIsOff()
        shows("Configure d'abord un verrouillage d'écran")
        deviceLock(true)
        switch("Verrouillage").performClick().assertIsOn()
        shows("Ban se verrouille quand tu le quittes plus de 30 secondes.")
        // Exactly 30 seconds away does not lock; the next absence of 30 001 ms does, so the delay
        // must be strictly exceeded.
        away(30_000)
        rule.onNodeWithText("Ban est verrouillé").assertDoesNotExist()
        away(30_001)
        rule.onNodeWithText("Ban est verrouillé").assertExists()
        rule.onNodeWithText("Déverrouiller").performClick()
        // Cancelling the credential screen leaves the app locked; the returned intent still
        // carries the title checked below.
        val confirm = answer("android.app.action.CONFIRM_DEVICE_CREDENTIAL", Activity.RESULT_CANCELED)
        assertEquals("Déverrouiller Ban", confirm.getCharSequenceExtra("android.app.extra.TITLE").toString())
        rule.onNodeWithText("Ban est verrouillé").assertExists()
        rule.onNodeWithText("Déverrouiller").performClick()
        // Only a successful confirmation unlocks.
        answer("android.app.action.CONFIRM_DEVICE_CREDENTIAL", Activity.RESULT_OK)
        rule.onNodeWithText("Ban est verrouillé").assertDoesNotExist()
    }

    @Test fun lockBranches() {
        // Verrou enregistré : l'app s'ouvre verrouillée ; sans verrou d'appareil, « Déverrouiller » ouvre.
        AppPrefs(app).saveLock(true)
        deviceLock(false)
        scenario = launchMain()
        rule.onNodeWithText("Ban est verrouillé").assertExists()
        rule.onNodeWithText("Déverrouiller").performClick()
        rule.onNodeWithText("Ban est verrouillé").assertDoesNotExist()
        // With no device lock, unlocking starts no credential activity.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Verrou coupé : une longue absence ne verrouille pas.
        deviceLock(true)
        rule.onNodeWithText("Plus").performClick()
        rule.onNodeWithText("Sécurité et sauvegarde").performScrollTo().performClick()
        switch("Verrouillage").performClick().assertIsOff()
        shows("Verrouillage désactivé.")
        // Even 120 seconds away no longer locks once the lock is off.
        away(120_000)
        rule.onNodeWithText("Ban est verrouillé").assertDoesNotExist()
    }

    @Test fun screenProtection() {
        openSecurity()
        // Reads the FLAG_SECURE bit of the live window attributes on each call.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertFalse(secure())
        switch("Masquer l'écran").performClick().assertIsOn()
        // Lets the switch's effect reach the window before its flags are read.
        rule.waitForIdle()
        assertTrue(secure())
        switch("Masquer l'écran").performClick().assertIsOff()
        rule.waitForIdle()
        assertFalse(secure())
    }

    @Test fun eveningReminder() {
        openSecurity()
        // Turning the reminder on first asks for the notification permission; nothing is scheduled
        // until it is granted.
        switch("Rappel du soir").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // The shadow grants the permission, then the result is delivered by hand, since nothing
        // answers the request under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        switch("Rappel du soir").assertIsOn()
        shows("Rappel activé : une notification à 20 h")
        val alarm = alarms.scheduledAlarms.single()
        // The trigger time is read in the system zone to compare it with a wall-clock 20:00.
        val at = Instant.ofEpochMilli(alarm.triggerAtMs).atZone(ZoneId.systemDefault())
        assertEquals(LocalTime.of(20, 0), at.toLocalTime())
        // The first alarm is the next 20:00: after now and at most one day ahead.
        assertTrue(at.toInstant().isAfter(Instant.now()) && at.toInstant() <= Instant.now().plusSeconds(86_400))
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        // L'alarme sonne, rien n'est noté aujourd'hui : une notification.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_stat_ban, notifications.allNotifications.single().smallIcon.resId)
        switch("Rappel du soir").performClick().assertIsOff()
        shows("Rappel désactivé.")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun reminderBranches() {
        // Autorisation refusée : ni rappel ni alarme, et le message le dit.
        openSecurity()
        switch("Rappel du soir").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        switch("Rappel du soir").assertIsOff()
        shows("Sans l'autorisation des notifications")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Rappel enregistré : l'alarme est reposée au démarrage de l'app.
        AppPrefs(app).saveReminder(true)
        // Calling onCreate again stands for an app start, which reschedules the saved reminder;
        // the count checks it is not duplicated.
        app.onCreate()
        assertEquals(1, alarms.scheduledAlarms.size)
        // Une opération datée d'aujourd'hui : pas de notification.
        app.repository.addOperation(OpType.EXPENSE, 500, LocalDate.now(), "Pain", null, "")
        // The receiver is invoked directly; with an operation dated today it posts nothing.
        ReminderReceiver().onReceive(app, Intent(app, ReminderReceiver::class.java))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun encryptionForm() {
        FakeAndroidKeyStore.install()
        openSecurity()
        // The same label opens the form and confirms it: click scrolls to the screen's button, the
        // later click hits the form's button.
        fun submit(phrase: String, confirmation: String, start: String) {
            click("Activer le chiffrement")
            rule.onNodeWithText("Phrase secrète").performTextReplacement(phrase)
            rule.onNodeWithText("Confirmation").performTextReplacement(confirmation)
            rule.onNodeWithText("Activer le chiffrement").performClick()
            shows(start)
        }
        // "court" has 5 characters, below the 8 required.
        submit("court", "court", "La phrase secrète doit faire au moins 8 caractères.")
        assertFalse(app.settings.encryptionEnabled())
        submit("une longue phrase", "une autre phrase", "Les deux phrases ne sont pas identiques.")
        assertFalse(app.settings.encryptionEnabled())
        submit("une longue phrase", "une longue phrase", "Chiffrement activé. La prochaine synchronisation")
        // On success the passphrase is stored in the settings.
        assertEquals("une longue phrase", app.settings.passphrase())
        click("Désactiver le chiffrement")
        shows("Chiffrement désactivé sur ce téléphone.")
        assertFalse(app.settings.encryptionEnabled())
        // Disabling also removes the stored passphrase.
        assertNull(app.settings.passphrase())
    }

    @Test fun exportThenImport() {
        val bread = app.repository.addOperation(OpType.EXPENSE, 1500, LocalDate.now(), "Pain", null, "")
        openSecurity()
        // Le fournisseur de documents qu'aurait choisi l'utilisateur : un fichier derrière une adresse content://.
        val file = File(app.cacheDir, "sauvegarde.json")
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aban.json")
        // Writes the app makes to the picked URI go into this file, so the export can be read
        // back.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(picked) { file.outputStream() }
        expectMessage("Sauvegarde enregistrée (1 opérations). Ce fichier n'est pas chiffré") {
            click("Exporter")
            val create = answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, Intent().setData(picked))
            // The suggested file name includes today's date.
            assertEquals("ban-${LocalDate.now()}.json", create.getStringExtra(Intent.EXTRA_TITLE))
        }
        assertEquals(listOf(bread.id), DocumentCodec.decode(file.readText()).operations.map { it.id })

        // A fixed id distinct from the seeded one, so the merge below can be told apart.
        val salary = Operation("sauvegarde-1", OpType.INCOME, 50_000, LocalDate.now().minusDays(1), "Salaire", updatedAt = Instant.now())
        importText(DocumentCodec.encode(Document(operations = listOf(salary))), "Sauvegarde fusionnée avec tes données (1 opérations lues).")
        // Import merges: both the existing and the imported operation are present afterwards.
        assertEquals(setOf(bread.id, salary.id), app.repository.state().document.operations.map { it.id }.toSet())
    }

    @Test fun importAndExportErrors() {
        app.repository.addOperation(OpType.EXPENSE, 1500, LocalDate.now(), "Pain", null, "")
        openSecurity()
        // Snapshot of the document, compared after the three refused imports.
        val before = app.repository.state().document
        // A passphrase-encrypted file is recognised as such and refused.
        importText(PassphraseCrypto("phrase secrète", 1_000).encrypt("{}"), "Ce fichier est la copie chiffrée de GitHub")
        importText("""{"version": 5}""", "Format de fichier trop récent (version 5). Mets l'application à jour")
        importText("pas une sauvegarde", "Ce fichier n'est pas une sauvegarde de Ban valide (JSON illisible")
        // None of the refused imports changed the data.
        assertEquals(before, app.repository.state().document)
        // Fournisseur de documents disparu : le message d'échec.
        expectMessage("Export impossible : ") {
            click("Exporter")
            // No output stream is registered for this authority, so the export fails and reports
            // it.
            answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, Intent().setData(Uri.parse("content://fournisseur.absent/ban.json")))
        }
    }
}
