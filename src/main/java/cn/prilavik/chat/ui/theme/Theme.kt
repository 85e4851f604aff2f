/*
 * Builds the app's Material 3 theme from fixed light and dark color schemes, one rounded-corner
 * shape set and a shared typography. PrilavikTheme reads a single darkTheme flag and uses it
 * twice: to provide the matching custom palette through LocalAppPalette and to pick the Material
 * color scheme, so palette lookups and Material components inside content stay in the same mode.
 */
package cn.prilavik.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light mode puts the card color on surface and reuses bg for surfaceVariant; all three
 * surface-container levels share creamSurface, so they show no tonal steps.
 */
private val LightColors = lightColorScheme(
    primary = Orange,
    onPrimary = Color.White,
    primaryContainer = lightPalette.orangeSoft,
    onPrimaryContainer = OrangeDeep,
    secondary = OrangeDeep,
    onSecondary = Color.White,
    background = lightPalette.bg,
    onBackground = lightPalette.textMain,
    surface = lightPalette.card,
    onSurface = lightPalette.textMain,
    surfaceVariant = lightPalette.bg,
    onSurfaceVariant = lightPalette.textSecondary,
    error = lightPalette.danger,
    onError = Color.White,
    outline = lightPalette.divider,
    outlineVariant = lightPalette.divider,
    surfaceContainer = lightPalette.creamSurface,
    surfaceContainerHigh = lightPalette.creamSurface,
    surfaceContainerHighest = lightPalette.creamSurface
)

/**
 * Dark mode sets surface to bg, puts card on surfaceContainer and surfaceContainerHigh, and gives
 * only surfaceContainerHighest the field color; the "on" colors here are fixed dark tones instead
 * of white.
 */
private val DarkColors = darkColorScheme(
    primary = Orange,
    onPrimary = Color(0xFF1A1206),
    primaryContainer = darkPalette.orangeSoft,
    onPrimaryContainer = Color(0xFFFFC27A),
    secondary = OrangeDeep,
    onSecondary = Color(0xFF1A1206),
    background = darkPalette.bg,
    onBackground = darkPalette.textMain,
    surface = darkPalette.bg,
    onSurface = darkPalette.textMain,
    surfaceVariant = darkPalette.surfaceSoft,
    onSurfaceVariant = darkPalette.textSecondary,
    error = darkPalette.danger,
    onError = Color(0xFF2A0A08),
    outline = darkPalette.divider,
    outlineVariant = darkPalette.divider,
    surfaceContainer = darkPalette.card,
    surfaceContainerHigh = darkPalette.card,
    surfaceContainerHighest = darkPalette.field
)

/**
 * Corner radii rise by size, from 8 dp for extraSmall to 24 dp for extraLarge.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

@Composable
fun PrilavikTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val palette = if (darkTheme) darkPalette else lightPalette
    // If one of the two selections stopped using darkTheme, custom-palette views and Material
    // components could show different modes.
    CompositionLocalProvider(LocalAppPalette provides palette) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            shapes = AppShapes,
            typography = appTypography,
            content = content
        )
    }
}
