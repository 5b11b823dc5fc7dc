package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.isUnspecified

// ---------------------------------------------------------------------------
//  Colour palette
//
//  A near-black page with raised graphite panels, soft white text, and one
//  accent per feed type: red = Live, amber = Movies, teal = Series
//  (see ContentType below).
// ---------------------------------------------------------------------------

val ink        = Color(0xFF14171C)      // the page: background behind everything
val inkRaised  = Color(0xFF20242C)      // raised panels
val inkLine    = Color(0xFF323844)      // dividers and outlines
val logoNavy   = Color(0xFF16213A)      // logo background
val paper      = Color(0xFFEEF0F5)      // primary text — soft white
val muted      = Color(0xFFA7B1C8)      // secondary text
val onAir      = Color(0xFFD7263D)      // on-air red — the Live accent
val marquee    = Color(0xFFF2A541)      // amber — the Movies accent
val seriesTeal = Color(0xFF1B998B)      // teal — the Series accent and default action colour
val focusRing  = Color(0xFF38BDF8)

val AppColors = darkColorScheme(
    primary = seriesTeal,                // default action accent
    onPrimary = Color.White,
    background = ink,
    surface = ink,
    surfaceVariant = inkRaised,
    onBackground = paper,
    onSurface = paper,
    onSurfaceVariant = muted,
    outline = inkLine,
    error = Color(0xFFFF8A8A),
)

// Compact typography scale applied app-wide: Material's defaults with font size
// and line height scaled to 85%.
private fun compact(style: TextStyle) = style.copy(
    fontSize = if (style.fontSize.isUnspecified) style.fontSize else style.fontSize * 0.85f,
    lineHeight = if (style.lineHeight.isUnspecified) style.lineHeight else style.lineHeight * 0.85f,
)

val AppTypography = Typography(
    displayLarge = compact(Typography().displayLarge),
    displayMedium = compact(Typography().displayMedium),
    displaySmall = compact(Typography().displaySmall),
    headlineLarge = compact(Typography().headlineLarge),
    headlineMedium = compact(Typography().headlineMedium),
    headlineSmall = compact(Typography().headlineSmall),
    titleLarge = compact(Typography().titleLarge),
    titleMedium = compact(Typography().titleMedium),
    titleSmall = compact(Typography().titleSmall),
    bodyLarge = compact(Typography().bodyLarge),
    bodyMedium = compact(Typography().bodyMedium),
    bodySmall = compact(Typography().bodySmall),
    labelLarge = compact(Typography().labelLarge),
    labelMedium = compact(Typography().labelMedium),
    labelSmall = compact(Typography().labelSmall),
)

// ---------------------------------------------------------------------------
//  One vocabulary for the three feed types
//
//  Keying every feed-type decision off ContentType means a change to a feed's
//  identity lands in exactly one place.
// ---------------------------------------------------------------------------
// Declaration order is stored: the library cache writes ordinals.
enum class ContentType { LIVE, MOVIE, SERIES }

val ContentType.label get() = when (this) {
    ContentType.LIVE -> "Live TV"
    ContentType.MOVIE -> "Movies"
    ContentType.SERIES -> "TV Series"
}

// Per-feed accent colour.
val ContentType.accent get() = when (this) {
    ContentType.LIVE -> onAir                 // red — the on-air reference
    ContentType.MOVIE -> marquee              // amber
    ContentType.SERIES -> seriesTeal          // teal
}

/** Text/icon colour for small accent marks on each feed. */
val ContentType.onAccent get() = when (this) {
    ContentType.LIVE -> Color.White
    ContentType.MOVIE -> Color(0xFF2B1A00) // dark brown on amber
    ContentType.SERIES -> Color.White
}

val ContentType.icon: ImageVector get() = when (this) {
    ContentType.LIVE -> Icons.Outlined.LiveTv
    ContentType.MOVIE -> Icons.Outlined.Movie
    ContentType.SERIES -> Icons.Outlined.VideoLibrary
}

/** "120 channels" / "1 movie" / "12 shows" — one place for the pluralization. */
fun ContentType.countText(n: Int): String = when (this) {
    ContentType.LIVE -> if (n == 1) "1 channel" else "%,d channels".format(n)
    ContentType.MOVIE -> if (n == 1) "1 movie" else "%,d movies".format(n)
    ContentType.SERIES -> if (n == 1) "1 show" else "%,d shows".format(n)
}
