package fr.dorsaza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import fr.dorsaza.app.ui.title
import fr.dorsaza.core.Money
import fr.dorsaza.core.OpType
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate
import java.time.YearMonth

/**
 * The start of the app in its host: MainActivity launched by its launcher intent under Robolectric, in each home
 * variant (look and mode as saved in the preferences), with a screenshot of the first screen in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /** Records this month's income and expense, then starts the app in the given variant: its home shows the balance. Returns the screenshot. */
    private fun start(name: String, look: Look, mode: Mode, shows: String): Bitmap {
        AppPrefs(app).saveLook(look)
        AppPrefs(app).saveMode(mode)
        val cash = app.repository.state().document.accounts.first().id
        app.repository.addOperation(OpType.INCOME, 150_000, LocalDate.now(), "Salaire", null, "", accountId = cash)
        app.repository.addOperation(OpType.EXPENSE, 20_000, LocalDate.now(), "Marché", null, "", accountId = cash)
        lateinit var shot: Bitmap
        launchMain().onActivity { activity ->
            rule.onNodeWithText(shows).assertExists()
            rule.onAllNodesWithText(Money.format(130_000)).onFirst().assertExists()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            shot = bitmap
        }
        return shot
    }

    private fun lightness(pixel: Int) = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)

    @Test fun simple() {
        val shot = start("simple", Look.CITRON, Mode.SIMPLE, "Plus d'actions")
        // Citron clair : le libellé du bouton « Revenu » se détache de son fond.
        val box = rule.onNodeWithText("Revenu").fetchSemanticsNode().boundsInWindow
        val inside = (box.left.toInt() + 24 until box.right.toInt() - 24).flatMap { x ->
            (box.top.toInt() + box.height.toInt() / 3 until box.bottom.toInt() - box.height.toInt() / 3).map { y -> shot.getPixel(x, y) }
        }
        assertTrue(inside.maxOf(::lightness) - inside.minOf(::lightness) > 200)
        rule.onNodeWithText("Plus").performClick()
        rule.onNodeWithText("Mes comptes").assertExists()
    }

    @Test fun citron() {
        start("citron", Look.CITRON, Mode.COMPLET, "Solde total")
        rule.onNodeWithText("Plus").performClick()
        rule.onNodeWithText("Sécurité et sauvegarde").performScrollTo()
    }

    @Test fun classique() {
        start("classique", Look.CLASSIQUE, Mode.COMPLET, YearMonth.now().title())
        rule.onNodeWithText("Ce mois-ci").assertExists()
        rule.onNodeWithText("Plus").performScrollTo().performClick()
        rule.onNodeWithText("Catégories").performScrollTo()
    }
}
