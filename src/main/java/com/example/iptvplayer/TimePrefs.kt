package com.example.iptvplayer

// The app-wide clock format: true for 24-hour times, false for 12-hour.
object TimePrefs {
    var use24h: Boolean = false
}
