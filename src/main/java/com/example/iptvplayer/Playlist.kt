/*
 * Describes one playlist source, its kind and optional login credentials.
 */
package com.example.iptvplayer

data class Playlist(
    val id: String,
    val name: String,
    val kind: PlaylistKind,
    val url: String,
    val username: String = "",
    val password: String = ""
)
