/*
 * Builds a fixed set of two-tone vector icons on a 24-unit viewport, each from one or more SVG
 * path strings parsed at runtime. Every part pairs a path with an optional fill and stroke colour.
 * duo turns those parts into paths drawn with the same stroke width and round caps and joins. Each
 * public icon is built once, when the file's top-level properties are initialised.
 */
package com.example.iptvplayer

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Two-tone glyphs (soft tinted fill + white stroke) on a 24dp grid,
 *  built from SVG path strings parsed at runtime. */
private const val HEART = "M12 20s-7.5-4.6-7.5-10A4.3 4.3 0 0 1 12 7.3 4.3 4.3 0 0 1 19.5 10c0 5.4-7.5 10-7.5 10z"

/**
 * White at alpha 0x47, roughly 28 percent opacity.
 */
private val Soft = Color(0x47FFFFFF)
private val W = Color.White

/**
 * A null fill or stroke leaves that paint off, so a part can be outline-only or a solid dot; parts
 * are added in argument order, so later ones draw on top.
 */
private fun duo(name: String, vararg parts: Triple<String, Color?, Color?>): ImageVector {
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    for ((d, fill, stroke) in parts) {
        b.addPath(
            PathParser().parsePathString(d).toNodes(),
            fill = fill?.let { SolidColor(it) },
            stroke = stroke?.let { SolidColor(it) },
            strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        )
    }
    return b.build()
}

val DuoInfo = duo(
    "DuoInfo",
    Triple("M3,12a9,9 0 1,0 18,0a9,9 0 1,0 -18,0z", Soft, W),       // info ring
    Triple("M12 11v5.5", null, W),                                    // stem
    Triple("M11,7.6a1,1 0 1,0 2,0a1,1 0 1,0 -2,0z", W, null),        // dot
)
val DuoAudio = duo(
    "DuoAudio",
    Triple("M4 9h3l5-4v14l-5-4H4z", Soft, W),                 // speaker w/ soft chip
    Triple("M15.5 9a4 4 0 0 1 0 6M18 6.5a7.5 7.5 0 0 1 0 11", null, W), // sound waves
)
val DuoSubtitles = duo(
    "DuoSubtitles",
    Triple("M5.5,5h13a3,3 0 0 1 3,3v8a3,3 0 0 1 -3,3h-13a3,3 0 0 1 -3,-3v-8a3,3 0 0 1 3,-3z", Soft, W), // CC frame
    Triple("M6.5 15h5M13.5 15h4M6.5 11.5h3M11.5 11.5h6", null, W),    // text lines
)
/**
 * Both heart states share the HEART path and differ only in colour, with a pink fill and lighter
 * pink stroke in the on state.
 */
val DuoHeart = duo("DuoHeart", Triple(HEART, Soft, W))
val DuoHeartOn = duo("DuoHeartOn", Triple(HEART, Color(0xFFFF4D6D), Color(0xFFFF8FA3)))
val DuoFit = duo(
    "DuoFit",
    Triple("M5.5,5h13a2.5,2.5 0 0 1 2.5,2.5v9a2.5,2.5 0 0 1 -2.5,2.5h-13a2.5,2.5 0 0 1 -2.5,-2.5v-9a2.5,2.5 0 0 1 2.5,-2.5z", Soft, W), // frame
    Triple("M7 9.5V8h1.5M17 9.5V8h-1.5M7 14.5V16h1.5M17 14.5V16h-1.5", null, W), // corner brackets
)
