/*
 * Builds the Material 3 theme from a Look value and the system dark-mode setting. CITRON uses
 * fixed light and dark palettes plus its own rounded corner shapes. Any other look uses
 * wallpaper-based dynamic colours on Android 12 (S) and later, and Material default colours on
 * older versions; both of these use default Shapes. The chosen look is also published through
 * LocalLook so descendants can read it without it being passed down. The expense, income and
 * pending colour getters check dark mode on their own and ignore the chosen scheme.
 */
package fr.dorsaza.app.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.Look

/**
 * Readers outside any SuiviTheme get CITRON, which is also SuiviTheme's default. With
 * compositionLocalOf, providing a different look recomposes the readers.
 */
val LocalLook = compositionLocalOf { Look.CITRON }

val LimeEdge = Color(0xFF5E8C00)

// Palette « Citron ».
private val Lime = Color(0xFFB9F03C); private val LimeSoft = Color(0xFFE6F7B8)
private val Ink = Color(0xFF111412)

/**
 * Every surfaceContainer tier is plain white, so containers at any level look the same against the
 * tinted surface and background, which share one colour.
 */
private val CitronLight = lightColorScheme(
    primary = Ink, onPrimary = Lime, primaryContainer = LimeSoft, onPrimaryContainer = Ink, inversePrimary = Lime,
    secondary = Color(0xFF1B201A), onSecondary = Color.White, secondaryContainer = Color(0xFF1B201A), onSecondaryContainer = Color.White,
    tertiary = Color(0xFF2F7D32), onTertiary = Color.White,
    surface = Color(0xFFF2F6EC), onSurface = Ink, surfaceVariant = Color(0xFFE2E8D9),
    surfaceContainerLowest = Color.White, surfaceContainerLow = Color.White, surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White, surfaceContainerHighest = Color.White,
    onSurfaceVariant = Color(0xFF58614F), outline = Color(0xFF6E7864), outlineVariant = Color(0xFFD5DCCB),
    inverseSurface = Ink, inverseOnSurface = Color.White,
    background = Color(0xFFF2F6EC), onBackground = Ink,
    error = Color(0xFFC0402A), onError = Color.White,
)
/**
 * This is the light palette flipped: here primary is Lime with Ink on it, where the light scheme
 * has an Ink primary with Lime text.
 */
private val CitronDark = darkColorScheme(
    primary = Lime, onPrimary = Ink, primaryContainer = Color(0xFF3A4A12), onPrimaryContainer = LimeSoft, inversePrimary = Color(0xFF3A4A12),
    secondary = Color(0xFFD7E8B0), onSecondary = Ink, secondaryContainer = Lime, onSecondaryContainer = Ink,
    tertiary = Color(0xFF81C784), onTertiary = Ink,
    surface = Color(0xFF0F120D), onSurface = Color(0xFFEEF3E6), surfaceVariant = Color(0xFF2A3125),
    surfaceContainerLowest = Color(0xFF151911), surfaceContainerLow = Color(0xFF1A1E16), surfaceContainer = Color(0xFF1A1E16),
    surfaceContainerHigh = Color(0xFF20251B), surfaceContainerHighest = Color(0xFF20251B),
    onSurfaceVariant = Color(0xFFA2AB98), outline = Color(0xFF6F7966), outlineVariant = Color(0xFF2F362A),
    inverseSurface = Color(0xFF262B21), inverseOnSurface = Color.White,
    background = Color(0xFF0F120D), onBackground = Color(0xFFEEF3E6),
    error = Color(0xFFFF8A80), onError = Ink,
)

// Silhouette du thème — uniquement pour les coins.
private val CitronShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(22.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(34.dp),
)

@Composable
fun SuiviTheme(look: Look = Look.CITRON, content: @Composable () -> Unit) {
    // Reading the dark setting during composition means the scheme is rebuilt when the system
    // setting changes.
    val dark = isSystemInDarkTheme()
    val context = LocalContext.current
    // Branch order matters: CITRON is checked first, so it wins even on devices that support
    // dynamic colour.
    val scheme = when {
        // Le Citron ignore les couleurs dynamiques du fond d'écran.
        look == Look.CITRON -> if (dark) CitronDark else CitronLight
        // The dynamic colour scheme functions need API 31 (S), so this guard keeps older devices
        // on the else branch.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        else -> if (dark) darkColorScheme() else lightColorScheme()
    }
    // LocalLook is provided outside MaterialTheme, so all themed content can read the look as well
    // as the colour scheme.
    CompositionLocalProvider(LocalLook provides look) {
        // Only CITRON changes the corner radii; every other look falls back to Material's default
        // Shapes().
        MaterialTheme(colorScheme = scheme, shapes = if (look == Look.CITRON) CitronShapes else Shapes(), content = content)
    }
}

// Couleurs sémantiques, selon le mode sombre du système.
val expenseColor: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFFF8A80) else Color(0xFFB3261E)
/**
 * Like expenseColor, this does not follow the Look, so CITRON and dynamic schemes share these
 * values. The dark expense and income values equal CitronDark's error and tertiary colours.
 */
val incomeColor: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF81C784) else Color(0xFF1B7F3B)
/**
 * Pending amounts have no matching role in either Citron scheme, so this pair is defined only
 * here.
 */
val pendingColor: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFFFCC80) else Color(0xFF9A5B00)
