/*
 * Draws the app logo on a Canvas: a rounded navy tile, an outlined screen holding a play triangle,
 * and three coloured bars underneath. Coordinates are written in a 108-unit design space,
 * converted to pixels by s, and the inner artwork is also enlarged about the centre by cp.
 */
package com.example.iptvplayer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AppLogo(size: Dp = 40.dp, modifier: Modifier = Modifier, highlight: Int = -1) {
    Canvas(modifier.size(size)) {
        // Only the width sets the scale; a 216 px wide canvas gives s = 2.
        val s = this.size.width / 108f
        val pivot = 54f // scale pivot, in the 108-unit design space
        fun p(x: Float, y: Float) = Offset(x * s, y * s)

        // Pushes a point away from the centre by 1.45, so x = 30 becomes 54 − 24 × 1.45 = 19.2
        // design units.
        fun cp(x: Float, y: Float): Offset {
            val k = 1.45f
            return p(pivot + (x - pivot) * k, pivot + (y - pivot) * k)
        }

        drawRoundRect(
            color = logoNavy,
            cornerRadius = CornerRadius(24f * s, 24f * s),
        )

        val body = cp(30f, 36f)
        val bodyEnd = cp(78f, 70f)
        // cp scales positions only, so the corner radius and stroke width are multiplied by 1.45
        // by hand to stay in proportion.
        drawRoundRect(
            color = paper,
            topLeft = body,
            size = Size(bodyEnd.x - body.x, bodyEnd.y - body.y),
            cornerRadius = CornerRadius(7f * 1.45f * s, 7f * 1.45f * s),
            style = Stroke(width = 4f * 1.45f * s),
        )

        val triangle = Path().apply {
            moveTo(cp(49f, 45f).x, cp(49f, 45f).y)
            lineTo(cp(62f, 53f).x, cp(62f, 53f).y)
            lineTo(cp(49f, 61f).x, cp(49f, 61f).y)
            close()
        }
        drawPath(triangle, onAir)
        // Stroking over the fill with a round join softens the triangle's corners.
        drawPath(triangle, onAir, style = Stroke(width = 2f * 1.45f * s, join = StrokeJoin.Round))

        // Three bars; a non-negative highlight dims the other bars and widens the chosen one.
        data class Bar(val x1: Float, val x2: Float, val c: Color)

        // With highlight = 1, bars 0 and 2 fade to 30% alpha and bar 1 widens from 4 to 5.5; an
        // index above 2 fades all three.
        listOf(Bar(37f, 44f, onAir), Bar(51f, 57f, marquee), Bar(64f, 71f, seriesTeal))
            .forEachIndexed { i, b ->
                val c = if (highlight < 0 || highlight == i) b.c else b.c.copy(alpha = .3f)
                val width = if (highlight == i) 5.5f else 4f
                drawLine(c, cp(b.x1, 78f), cp(b.x2, 78f), strokeWidth = width * 1.45f * s, cap = StrokeCap.Round)
            }
    }
}
