/*
 * Renders one cell of a lazy grid of catch-up programmes for a single channel, invoked once per
 * index. It reads the entry at that index and works out two flags: whether `now` falls inside the
 * programme, and whether `vm.isPlayable` allows playback. Focus changes go to `PickFocusListener`
 * with the shared `picked` state. Clicks go to `PickPlayAction` along with both flags, `channel`
 * and `shown`. The entry equal to `focusPick` gets a tinted background. The entry equal to
 * `returnEntry` carries `returnFocus`, so focus can be moved back to that programme.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CatchUpItemContent(
    private val items: List<EpgEntry>,
    private val now: Long,
    private val vm: IptvViewModel,
    private val channel: Channel,
    private val returnEntry: EpgEntry?,
    private val returnFocus: FocusRequester,
    private val picked: MutableState<EpgEntry?>,
    private val shown: List<Channel>,
    private val focusPick: EpgEntry?,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val e: EpgEntry = items[index]
        // The range is half-open: with start 1000 and end 2000, a `now` of 1999 counts as live but
        // 2000 does not.
        val live: Boolean = now in e.start..<e.end
        val canPlay: Boolean = vm.isPlayable(channel, e)
        // Only the cell whose entry equals `returnEntry` gets the `returnFocus` requester; every
        // other cell gets a plain `Modifier`.
        Column(modifier = Modifier
            .fillMaxWidth()
            .height(86.dp)
            .then(Modifier
                .then(if (e == returnEntry) Modifier.focusRequester(
                        returnFocus) else Modifier)
                .onFocusChanged { s ->
                    PickFocusListener(e, picked)(s)
                })
            .tvFocusable(RoundedCornerShape(10.dp), 1.04f)
            .clickable {
                // A new action object is built on each click, using the `canPlay` and `live`
                // values from this composition.
                PickPlayAction(e, canPlay, vm, channel, live, shown, picked)()
            }
            .background(color = if (e == focusPick) seriesTeal.copy(alpha = 0.3f)
                else Color(0x44000000),
                    shape = RoundedCornerShape(10.dp))
            .padding(all = 8.dp)) {
            // The title stays bright for a live programme even when it is not playable.
            Text(overflow = TextOverflow.Ellipsis, maxLines = 1,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                color = if (canPlay || live) paper
                    else muted,
                text = e.title)
            Row(modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(modifier = Modifier.weight(1f),
                    text = lengthText(e),
                    color = muted, fontSize = 11.sp)
                // The live badge takes precedence, so a programme that is both live and playable
                // shows no play icon.
                if (live) {
                    Text(modifier = Modifier
                        .background(color = onAir, shape = RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                        text = "Live", color = Color.White, fontSize = 10.sp,
                        fontWeight = FontWeight.Bold)
                } else if (canPlay) {
                    Icon(modifier = Modifier.size(18.dp), imageVector = Icons.Filled
                        .PlayCircle, contentDescription = "Play",
                        tint = seriesTeal)
                }
            }
            // Uses up the leftover space in the fixed 86dp height, which pushes the time range to
            // the bottom of the cell.
            Spacer(modifier = Modifier.weight(1f))
            // Unlike the title, this colour depends only on `canPlay`, so a live but unplayable
            // programme shows muted times.
            Text(fontSize = 11.sp, color = if (canPlay) seriesTeal
                else muted,
                text = formatTime(e.start) + " – " + formatTime(e.end))
        }
    }
}
