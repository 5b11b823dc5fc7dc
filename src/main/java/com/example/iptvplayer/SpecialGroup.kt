package com.example.iptvplayer

/** Synthetic "groups" (not from a playlist) for the grouped channel list. */
object SpecialGroup {
    /**
     * The leading NUL character keeps these ids from matching ordinary group titles.
     */
    const val FAVORITES = "\u0000favorites"
    const val RECENT = "\u0000recent"
}
