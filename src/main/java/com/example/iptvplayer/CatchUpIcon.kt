/*
 * Builds a 24 by 24 outlined vector icon once, as a top-level value: a rounded rectangle, a
 * triangle on its right side and two left-pointing chevrons, all stroked black with round caps and
 * joins and no fill.
 */
package com.example.iptvplayer

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val CatchUpIcon: ImageVector = ImageVector.Builder(
    name = "CatchUp",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f
).apply {
    val black = SolidColor(Color.Black)
    path(stroke = black,
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round) {
        moveTo(4f, 6f)
        lineTo(14f, 6f)
        // Each 2-unit arc with the sweep flag set rounds one corner clockwise, here from (14,6)
        // down to (16,8).
        arcTo(2f,2f,0f,false, true, 16f, 8f)
        lineTo(16f, 16f)
        arcTo(2f,2f,0f,false, true, 14f, 18f)
        lineTo(4f, 18f)
        arcTo(2f,2f,0f,false, true, 2f, 16f)
        lineTo(2f, 8f)
        arcTo(2f,2f,0f,false, true, 4f, 6f)
        close()
    }
    // Camera side triangle
    path(stroke = black,
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round) {
        // Left open: both ends sit on the rectangle's right edge at x=16, so that edge closes the
        // triangle.
        moveTo(16f, 10.5f)
        lineTo(22f, 7f)
        lineTo(22f, 17f)
        lineTo(16f, 13.5f)
    }
    // Double rewind chevrons
    path(stroke = black,
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round) {
        moveTo(9.3f, 9.3f)
        lineTo(6.6f, 12f)
        lineTo(9.3f, 14.7f)
        // This moveTo starts the second chevron as its own subpath, 4 units to the right, with no
        // line joining the two.
        moveTo(13.3f, 9.3f)
        lineTo(10.6f, 12f)
        lineTo(13.3f, 14.7f)
    }
}.build()
