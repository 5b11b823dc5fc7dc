package com.example.iptvplayer

// ============================================================ SERIES
data class Episode(val season: Int, val episode: Int, val title: String, val channel: Channel)
