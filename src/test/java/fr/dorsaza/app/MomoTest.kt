/*
 * Tests the Mobile Money SMS import through the real MainActivity: pasted text, picked files,
 * shared text and streams, review choices, the final import into the repository, and the last SMS
 * balance kept across activities. Fixture SMS come from the Sms test builders, so their parsed
 * counts are known in advance. Most checks wait through shows, because analysis results and
 * notices can appear after a click returns. Where the UI can't reach a state, the test talks to
 * MainViewModel directly, taking the activity's own instance through vm.
 */
package fr.dorsaza.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import fr.dorsaza.core.Money
import fr.dorsaza.core.MomoImport
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Sms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException
import java.io.InputStream
import java.time.LocalDateTime
import java.time.YearMonth

/** Mobile Money SMS import from MainActivity: paste, file picker, share, review and import, last SMS balance. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MomoTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val now = LocalDateTime.now().withNano(0)
    /**
     * A received SMS dated 40 days back; it becomes one operation.
     */
    private val jean = Sms.received(5000, "JEAN DUPONT (237670000001)", now.minusDays(40), "2001", balance = 15_000, note = "Loyer")
    /**
     * A sent SMS with a 100 fee, dated 35 days back; the fee is split into its own operation, so
     * this SMS gives two.
     */
    private val marie = Sms.sent(2000, "MARIE NGO (237690000002)", now.minusDays(35), "2002", balance = 12_900, fee = 100)

    private fun openImport(): ActivityScenario<MainActivity> = launchMain().also {
        rule.onNodeWithText("Plus").performClick()
        rule.onNodeWithText("Importer mes SMS MoMo").performClick()
    }
    /**
     * Polls for up to 5 000 ms for any node holding the text as a substring, and throws on
     * timeout, so it serves as an assertion.
     */
    private fun shows(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Checks once without waiting; use it only after a step that has already settled.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    private fun tap(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }
    /**
     * Scrolls to the button first so the text field and the button are both composed;
     * hasSetTextAction must match exactly one node, the input box.
     */
    private fun analyse(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Analyser"))
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("Analyser").performClick()
    }
    /**
     * ViewModelProvider on the activity returns the instance the screen already uses; onActivity
     * runs on the main thread, so the lateinit is set before the return.
     */
    private fun vm(scenario: ActivityScenario<MainActivity>): MainViewModel {
        lateinit var vm: MainViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }
    private fun clipboard(scenario: ActivityScenario<MainActivity>): ClipboardManager {
        lateinit var clip: ClipboardManager
        scenario.onActivity { clip = it.getSystemService(ClipboardManager::class.java)!! }
        return clip
    }

    @Test fun paste() {
        val scenario = openImport()
        rule.onNodeWithText("Coller").performClick()
        rule.onNodeWithText("Le presse-papiers est vide : copie d'abord un SMS.").assertExists()
        rule.onNodeWithText("Analyser").performClick()
        rule.onNodeWithText("Colle d'abord un SMS MoMo.").assertExists()
        // Two SMS separated by a blank line: jean gives one operation and marie two (transfer plus
        // fee), hence 2 messages and 3 operations.
        clipboard(scenario).setPrimaryClip(ClipData.newPlainText("sms", "$jean\n\n$marie"))
        rule.onNodeWithText("Coller").performClick()
        rule.onNodeWithText("Analyser").performClick()
        shows("2 message(s) reconnu(s) · 3 opération(s) prête(s) à importer.")
        // Blank text reaches the ViewModel only through its callers: its own notice.
        vm(scenario).addMomoText(" \n ")
        shows("Rien à analyser.")
    }

    @Test fun pickFile() {
        val scenario = openImport()
        // Registers the stream under a content URI, taps the picker row, checks that it asked for
        // ACTION_OPEN_DOCUMENT, then hands back a RESULT_OK carrying the URI, as a document picker
        // would.
        fun pick(name: String, stream: InputStream, notice: String) {
            val uri = Uri.parse("content://fr.dorsaza.test/$name")
            shadowOf(app.contentResolver).registerInputStream(uri, stream)
            tap("Choisir un fichier de sauvegarde")
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
                shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
            }
            shows(notice)
        }
        // The overdraft SMS is read but not counted as recognized, so only jean's single operation
        // is ready.
        pick("sms.txt", "${Sms.OVERDRAFT}\n$jean".byteInputStream(), "1 message(s) reconnu(s) · 1 opération(s) prête(s) à importer.")
        pick("backup.xml", javaClass.getResourceAsStream("/momo/backup.xml")!!,
            "3 SMS MobileMoney lus dans le fichier (2 d'autres expéditeurs ignorés). 2 message(s) reconnu(s) · 4 opération(s) prête(s) à importer.")
        // Two SMS from other senders: the file parses, but nothing comes from the expected sender,
        // which gets its own notice.
        pick("autres.xml", "<smses count=\"1\">\n<sms address=\"Awa\" body=\"Salut\" /><sms address=\"MTN\" body=\"Promo\" />\n</smses>".byteInputStream(),
            "Ce fichier contient 2 SMS, mais aucun de l'expéditeur « MobileMoney ».")
        pick("vide.xml", "<?xml version='1.0' ?>\n<smses count=\"0\" />\n".byteInputStream(), "Ce fichier ne contient aucun SMS.")
        pick("vide.txt", ByteArray(0).inputStream(), "Ce fichier est vide.")
        // A stream that throws on every read: the notice is generic, and 393 checks that the
        // exception's message is shown too.
        pick("illisible.txt", object : InputStream() { override fun read(): Int = throw IOException("secteur illisible") },
            "Lecture du fichier impossible.")
        shows("secteur illisible")
        // The failed files left the batch as it was.
        assertEquals(4, vm(scenario).momoImport.value.operations.size)
    }

    @Test fun share() {
        fun send() = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
        // Launching with a text share goes straight to analysis, with no navigation.
        val scenario = launchMain(send().putExtra(Intent.EXTRA_TEXT, jean))
        shows("1 message(s) reconnu(s) · 1 opération(s) prête(s) à importer.")
        val stream = Uri.parse("content://fr.dorsaza.test/marie.txt")
        shadowOf(app.contentResolver).registerInputStream(stream, marie.byteInputStream())
        listOf(
            send().putExtra(Intent.EXTRA_STREAM, stream) to "1 message(s) reconnu(s) · 3 opération(s) prête(s) à importer.",
            send().putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/sms.txt")) to "Ce partage n'a pas été accepté.",
            send() to "Le partage ne contenait rien à importer.",
        ).forEach { (intent, notice) ->
            // From the home screen: every share brings the import screen forward.
            rule.onNodeWithText("Retour").performClick()
            rule.onNodeWithText("Plus d'actions").assertExists()
            // Delivers the intent to the running activity, as Android does when a share reaches a
            // task that is already open.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
            shows(notice)
            rule.onNodeWithText("Importer MoMo").assertExists()
        }
    }

    @Test fun reviewAndImport() {
        // 120 days old, so the 90-day filter later drops it: jean 1 + marie 2 + paul 1 = 4
        // operations, then 3.
        val paul = Sms.received(3000, "PAUL (237650000003)", now.minusDays(120), "2003")
        // An id the parser doesn't accept, so this SMS lands in the unrecognized list that Copier
        // copies.
        val unknown = Sms.received(700, "ALI", now.minusDays(3), "sans-id")
        val scenario = openImport()
        analyse("$jean\n$marie\n$paul\n${Sms.OVERDRAFT}\n$unknown")
        shows("3 message(s) reconnu(s) · 4 opération(s) prête(s) à importer.")
        // Five SMS: jean, marie and paul are recognized, the overdraft is of no interest, and the
        // unknown one is not recognized.
        shows("5 SMS examinés · 3 reconnus · 1 sans intérêt · 1 non reconnus")
        tap("Fermer")
        assertTrue(gone("opération(s) prête(s)"))
        tap("Copier")
        shows("Copié")
        // Only the first 30 characters are compared, which is enough to prove the unrecognized
        // SMS's text was copied.
        assertEquals("Vous avez recu 700 FCFA de ALI", clipboard(scenario).primaryClip!!.getItemAt(0).text.toString().take(30))

        tap("90 jours")
        assertEquals(3, vm(scenario).momoImport.value.operations.size)
        // Marks marie's sent transfer as a loan out; the label confirms it before the import.
        tap("J'ai prêté")
        shows("J'ai prêté · Marie Ngo")
        tap("Importer")
        shows("3 opération(s) importée(s).")
        val ops = app.repository.state().document.operations.associateBy { it.id }
        // Ids are built from direction and transaction id, and the fee adds a :fee suffix, which
        // is how re-imports are recognized as duplicates.
        assertEquals(setOf("momo:received:2001", "momo:sent:2002", "momo:sent:2002:fee"), ops.keys)
        assertEquals(OpType.LOAN_OUT to "Marie Ngo", ops.getValue("momo:sent:2002").let { it.type to it.person })
        assertEquals(MomoImport.FEES_CATEGORY_ID, ops.getValue("momo:sent:2002:fee").categoryId)
        assertTrue(app.repository.state().document.categories.any { it.name == MomoImport.FEES_CATEGORY_NAME })
        // After the import, the view moves to the month of the 35-day-old sent SMS.
        assertEquals(YearMonth.from(now.minusDays(35)), vm(scenario).ui.value.month)

        // Already imported, then cleared; Marie's choice is remembered for the next batch.
        analyse(jean)
        // Re-analysing jean finds its id already stored, so nothing is offered again.
        shows("Tout est déjà importé (1 message(s)).")
        tap("Effacer")
        rule.waitUntil(5_000) { gone("SMS examinés") }
        analyse(Sms.sent(500, "MARIE NGO (237690000002)", now.minusDays(2), "2004"))
        shows("1 message(s) reconnu(s) · 1 opération(s) prête(s) à importer.")
        // Scrolling fails if no node has this label, so this is the check that marie's loan choice
        // was remembered for a new SMS.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("J'ai prêté · Marie Ngo"))
    }

    @Test fun lastSmsBalance() {
        // The mode is saved before launch so that Home is built with it from the start.
        AppPrefs(app).saveMode(Mode.COMPLET)
        // Marie comes first in the text, yet the kept balance is hers (12 900), not jean's 15 000:
        // she is the newer SMS by date.
        val shared = launchMain(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "$marie\n$jean"))
        shows("2 message(s) reconnu(s)")
        shared.close()
        // Kept: a new activity and ViewModel show it on Home.
        val scenario = launchMain()
        shows("Dernier SMS MoMo : ${Money.format(12_900)}")
        rule.onNodeWithText("Plus").performClick()
        tap("Mes comptes")
        tap("Aligner momo sur le solde réel")
        // Aligning sets the account to the kept SMS balance, shown without grouping spaces.
        shows("12900 FCFA")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Accueil").performClick()
        // Once the account is aligned, Home no longer shows the SMS balance line.
        assertTrue(gone("Dernier SMS MoMo"))
    }
}
