/*
 * Lists the playlist source kinds, each with a display label.
 */
package com.example.iptvplayer

enum class PlaylistKind(val label: String) {
    M3U_URL("M3U link"),
    M3U_FILE("M3U file"),
    XTREAM("Xtream Codes")
}
