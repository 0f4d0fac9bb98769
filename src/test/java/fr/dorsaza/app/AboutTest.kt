/*
 * Drives the about screen end to end under Robolectric and asserts on the intents the activity
 * starts, so no real app ever opens. Each test first calls openAbout on a freshly launched
 * MainActivity, then taps rows through tap, which scrolls the lazy list because rows off screen
 * are not composed yet. Started intents are popped one at a time from the application shadow's
 * queue, so every check has to follow its own tap in the same order.
 */
package fr.dorsaza.app

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * About, legal pages, support ("Offrir un café") and sharing, reached from MainActivity:
 * Plus → Réglages → « À propos de Ban ». Intents are read from Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AboutTest {
    /**
     * FreshApp must run first (order 0) so the singletons are reset before the empty Compose rule
     * and any activity launch.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /** Taps a row, scrolling the lazy list to it first. */
    private fun tap(text: String) {
        // Scrolling the single scrollable container brings the row into composition; without it
        // onNodeWithText fails for rows below the fold.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    private fun openAbout() {
        launchMain()
        rule.onNodeWithText("Plus").performClick()
        tap("Réglages")
        rule.onNodeWithText("À propos de Ban").performScrollTo().performClick()
        // Fails at once if navigation did not land on the about screen, instead of failing later
        // on a confusing tap.
        rule.onNodeWithText("Édité par ${Links.EDITOR_NAME}").assertExists()
    }

    /**
     * Each call consumes the oldest recorded start and returns null when none is queued, so a tap
     * that starts nothing makes the next check fail.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun view(url: String) = started().let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        assertEquals(url, it.dataString)
    }

    @Test fun about() {
        openAbout()
        // Each tap is paired with the check of its own intent, which keeps the queue aligned with
        // the taps.
        tap("Site de l'application"); view(Links.PUBLIC_PAGE)
        tap("Site de l'éditeur"); view(Links.PORTFOLIO)
        tap("E-mail"); view("mailto:${Links.EMAIL}")
        tap("WhatsApp"); view(Links.whatsappUrl("Bonjour, je t'écris à propos de Ban."))
    }

    @Test fun legal() {
        openAbout()
        tap("Mentions légales")
        rule.onNodeWithText(Links.EDITOR_NAME).assertExists()
        rule.onNodeWithText("E-mail : ${Links.EMAIL}", substring = true).assertExists()
        rule.onNodeWithContentDescription("Retour").performClick()
        tap("Confidentialité")
        rule.onNodeWithText("Sur GitHub, si tu le choisis").assertExists()
        rule.onNodeWithText("chiffrée avec ta phrase secrète", substring = true).assertExists()
    }

    @Test fun coffee() {
        openAbout()
        tap("Offrir un café")
        val shown = "600 000 000"
        rule.onNodeWithText(shown).assertExists()
        tap("Copier le numéro")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The screen shows the number with grouping spaces, but the clipboard gets digits only:
        // "600 000 000" becomes "600000000".
        assertEquals(shown.replace(" ", ""), clip)
        assertEquals(Links.MOMO_NUMBER, clip)
        rule.onNodeWithText("Numéro copié").assertExists()

        tap("Ouvrir MTN MoMo (*126#)")
        started().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            // The data string keeps '#' percent-encoded as %23, while schemeSpecificPart decodes
            // it back, so both forms are asserted.
            assertEquals("tel:*126%23", it.dataString)
            assertEquals("*126#", it.data!!.schemeSpecificPart)
        }
        tap("Ouvrir PayPal.me")
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("www.paypal.com", it.data!!.host)
        }
    }

    @Test fun share() {
        openAbout()
        tap("Partager")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra overload is deprecated from API 33 on, and this
        // suppression keeps the call simple.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(Links.SHARE_TEXT, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** With no app to handle them, links, sharing and dialing do nothing, and the screen stays. */
    @Test fun noAppForLinks() {
        openAbout()
        // With checkActivities on, the shadow starts only activities that some app resolves;
        // otherwise it throws ActivityNotFoundException, so every tap below exercises the screen's
        // no-handler path.
        shadowOf(app).checkActivities(true)
        tap("Site de l'application")
        tap("Partager")
        tap("Offrir un café")
        tap("Ouvrir MTN MoMo (*126#)")
        tap("Ouvrir PayPal.me")
        tap("Découvrir le site")
        // Nothing may be recorded as started, not even a chooser.
        assertNull(shadowOf(app).nextStartedActivity)
        // The coffee screen is still shown, so the failed dial and link left the user where they
        // were.
        rule.onNodeWithText("Numéro MTN MoMo").assertExists()
    }
}
