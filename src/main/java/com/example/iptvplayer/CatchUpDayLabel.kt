/*
 * Renders one selectable chip for a catch-up day list. The chip at a given index shows Today,
 * Yesterday or a formatted weekday and date. It is highlighted when its date equals the chosen
 * day. A click passes its index to DaySelectAction together with the shared dayIndex state.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Labels are picked by position in dates, the list the date comes from; the last index reads Today
 * and the one before Yesterday.
 */
internal class CatchUpDayLabel(private val dates: List<Date>, private val day: Date?, private val dayIndex: MutableState<Int>) {
    /**
     * Throws if index is outside dates. With five dates, index 4 reads Today, index 3 reads
     * Yesterday, and index 0 gets a US-locale short weekday, month and day label.
     */
    @Composable operator fun invoke(index: Int) {
        val date = dates[index]
        // Date equality compares exact instants, so a chip is selected only when day holds the
        // same moment, and a null day selects none.
        val selected = date == day
        val label = when {
            index == dates.lastIndex -> "Today"
            index == dates.lastIndex - 1 -> "Yesterday"
            else -> SimpleDateFormat("EEE, MMM d", Locale.US).format(date)
        }
        // Keyed on dayIndex and index so the click action is rebuilt only when either changes.
        val onDay = remember(dayIndex, index) { DaySelectAction(index, dayIndex) }
        Text(label, Modifier.tvFocusable(RoundedCornerShape(16.dp), 1.05f).clickable(onClick = onDay).background(if (selected) seriesTeal else Color(0x22FFFFFF), RoundedCornerShape(16.dp)).padding(horizontal = 12.dp, vertical = 6.dp), color = if (selected) Color.White else muted, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}
