/*
 * Defines the app's Material 3 look: brand and neutral color constants, a dark and a light color
 * scheme, a type scale and a set of corner shapes. RadioTheme is the single entry point. It picks
 * a color scheme from darkTheme, scales the type scale by fontScale through the two scaled
 * helpers, and hands all three to MaterialTheme, which applies them to its content.
 */
package com.welderel.radio.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp

// ─── Brand ──────────────────────────────────────────────────────────────────────
val Brand = Color(0xFF83D24A)
/**
 * These are public top-level colors. Of these constants, the color schemes below use only Brand
 * and BrandIce, so editing the others does not change any MaterialTheme role.
 */
val BrandDeep = Color(0xFF4E9A22)
val BrandIce = Color(0xFFCBF59F)

// ─── Dark neutrals ──────────────────────────────────────────────────────────────
val Ink = Color(0xFF070B12)
val InkSoft = Color(0xFF0D1420)
val InkCard = Color(0xFF131C2A)
val InkLine = Color(0xFF212C3D)
val Chalk = Color(0xFFEDF2E7)
val Slate = Color(0xFF8B9AAE)

// ─── Light neutrals ─────────────────────────────────────────────────────────────
val Paper = Color(0xFFF6F8F2)
val PaperCard = Color(0xFFFFFFFF)
val PaperLine = Color(0xFFDFE7D5)
val Graphite = Color(0xFF101821)
val GraphiteSoft = Color(0xFF5B6775)

/**
 * In the dark scheme, primary and secondary are both Brand with the same on-color, so secondary
 * widgets look like primary ones. Any role not given here keeps its darkColorScheme default.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Brand,
    onPrimary = Color(0xFF0A1403),
    primaryContainer = Color(0xFF1B2A12),
    onPrimaryContainer = BrandIce,
    secondary = Brand,
    onSecondary = Color(0xFF0A1403),
    background = Color(0xFF0B0B0C),
    onBackground = Color(0xFFF2F2F3),
    surface = Color(0xFF0B0B0C),
    onSurface = Color(0xFFF2F2F3),
    surfaceVariant = Color(0xFF17181A),
    onSurfaceVariant = Color(0xFF9A9CA3),
    surfaceContainer = Color(0xFF111214),
    surfaceContainerHigh = Color(0xFF17181A),
    surfaceContainerHighest = Color(0xFF1D1E21),
    outline = Color(0xFF26282C),
    outlineVariant = Color(0xFF1D1E21),
    error = Color(0xFFFF8B7D),
    onError = Color(0xFF2A0703),
)

/**
 * In the light scheme, primary and secondary again share one literal. Background and surface are
 * the same white, so surfaces stand apart from the page only through the container and outline
 * roles.
 */
private val Light: ColorScheme = lightColorScheme(
    primary = Color(0xFF3F7F14),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8F5DA),
    onPrimaryContainer = Color(0xFF15230A),
    secondary = Color(0xFF3F7F14),
    onSecondary = Color.White,
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF0B0B0C),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0B0B0C),
    surfaceVariant = Color(0xFFF3F4F6),
    onSurfaceVariant = Color(0xFF6B7280),
    surfaceContainer = Color(0xFFF7F8FA),
    surfaceContainerHigh = Color(0xFFF3F4F6),
    surfaceContainerHighest = Color(0xFFEDEEF1),
    outline = Color(0xFFE4E6EA),
    outlineVariant = Color(0xFFEEEFF2),
    error = Color(0xFFB3261E),
    onError = Color.White,
)

/**
 * Only some slots are set here; displayMedium, titleSmall, bodyLarge and labelMedium keep their
 * Material 3 defaults. The large styles get negative letter spacing and labelSmall gets wide
 * positive spacing. labelLarge and labelSmall leave lineHeight unspecified.
 */
private val RadioType = Typography(
    displayLarge = TextStyle(
        fontWeight = FontWeight.ExtraBold, fontSize = 46.sp,
        letterSpacing = (-1.6).sp, lineHeight = 48.sp, fontFamily = FontFamily.SansSerif,
    ),
    displaySmall = TextStyle(
        fontWeight = FontWeight.ExtraBold, fontSize = 34.sp,
        letterSpacing = (-0.8).sp, lineHeight = 38.sp, fontFamily = FontFamily.SansSerif,
    ),
    headlineLarge = TextStyle(
        fontWeight = FontWeight.Bold, fontSize = 30.sp,
        letterSpacing = (-0.7).sp, lineHeight = 34.sp, fontFamily = FontFamily.SansSerif,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.Bold, fontSize = 26.sp,
        letterSpacing = (-0.4).sp, lineHeight = 31.sp, fontFamily = FontFamily.SansSerif,
    ),
    headlineSmall = TextStyle(
        fontWeight = FontWeight.Bold, fontSize = 21.sp,
        letterSpacing = (-0.2).sp, lineHeight = 26.sp, fontFamily = FontFamily.SansSerif,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold, fontSize = 18.sp,
        lineHeight = 23.sp, fontFamily = FontFamily.SansSerif,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold, fontSize = 15.5.sp,
        lineHeight = 20.sp, fontFamily = FontFamily.SansSerif,
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Normal, fontSize = 14.sp,
        lineHeight = 20.sp, fontFamily = FontFamily.SansSerif,
    ),
    bodySmall = TextStyle(
        fontWeight = FontWeight.Normal, fontSize = 12.5.sp,
        lineHeight = 17.sp, fontFamily = FontFamily.SansSerif,
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp,
        letterSpacing = 0.1.sp, fontFamily = FontFamily.SansSerif,
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Bold, fontSize = 10.sp,
        letterSpacing = 1.4.sp, fontFamily = FontFamily.SansSerif,
    ),
)

/**
 * Corner radii rise from 6dp to 20dp. Components that read MaterialTheme.shapes get these instead
 * of the defaults, in both the light and dark themes.
 */
private val RadioShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

// Multiplies font size, line height and letter spacing; unspecified units are kept as they are.
private fun scaled(s: TextStyle, k: Float) = s.copy(
    fontSize = if (s.fontSize.isUnspecified) s.fontSize else s.fontSize * k,
    lineHeight = if (s.lineHeight.isUnspecified) s.lineHeight else s.lineHeight * k,
    letterSpacing = if (s.letterSpacing.isUnspecified) s.letterSpacing else s.letterSpacing * k,
)

/**
 * Rebuilds all fifteen slots, so the default slots that RadioType does not set are scaled too. For
 * example, with k = 1.2, headlineLarge goes from 30sp size, 34sp line height and -0.7sp spacing to
 * 36sp, 40.8sp and -0.84sp. labelLarge's unspecified lineHeight stays unspecified.
 */
private fun scaled(t: Typography, k: Float) = Typography(
    displayLarge = scaled(t.displayLarge, k),
    displayMedium = scaled(t.displayMedium, k),
    displaySmall = scaled(t.displaySmall, k),
    headlineLarge = scaled(t.headlineLarge, k),
    headlineMedium = scaled(t.headlineMedium, k),
    headlineSmall = scaled(t.headlineSmall, k),
    titleLarge = scaled(t.titleLarge, k),
    titleMedium = scaled(t.titleMedium, k),
    titleSmall = scaled(t.titleSmall, k),
    bodyLarge = scaled(t.bodyLarge, k),
    bodyMedium = scaled(t.bodyMedium, k),
    bodySmall = scaled(t.bodySmall, k),
    labelLarge = scaled(t.labelLarge, k),
    labelMedium = scaled(t.labelMedium, k),
    labelSmall = scaled(t.labelSmall, k),
)

@Composable
fun RadioTheme(
    darkTheme: Boolean,
    fontScale: Float = 1f,
    content: @Composable () -> Unit,
) {
    // Keyed on fontScale, so the scaled Typography is rebuilt only when the scale changes, not on
    // every recomposition.
    val typography = remember(fontScale) {
        // The comparison is exact: only 1f reuses RadioType itself. Any other value, even one very
        // close to 1, goes through scaling and allocates a new Typography.
        if (fontScale == 1f) RadioType else scaled(RadioType, fontScale)
    }
    // Shapes and typography are the same in both modes; only the color scheme switches on
    // darkTheme.
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        shapes = RadioShapes,
        typography = typography,
        content = content,
    )
}
