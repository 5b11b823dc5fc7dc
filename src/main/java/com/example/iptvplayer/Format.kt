package com.example.iptvplayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Clock time, 24-hour or 12-hour by TimePrefs.use24h. */
fun formatTime(ms: Long): String =
    SimpleDateFormat(if (TimePrefs.use24h) "HH:mm" else "h:mm a", Locale.getDefault()).format(Date(ms))

/** A date such as "12 Mar 2027". */
fun formatDate(ms: Long): String = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(ms))

/** A position as "h:mm:ss" or "m:ss". */
fun formatDuration(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** A count with thousands grouped, e.g. "1,234". */
fun formatCount(n: Int): String = "%,d".format(n)
