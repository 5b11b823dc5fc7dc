/*
 * Models the app's screens as a sealed set, so a when over Screen can cover every case; Play
 * carries a channel, a channel list, an index and a favoriteId.
 */
package com.example.iptvplayer

sealed interface Screen {
    data object Playlists : Screen
    data object AddPlaylist : Screen
    data class EditPlaylist(val playlist: Playlist) : Screen
    data class Browse(val type: ContentType) : Screen
    data class Episodes(val show: SeriesShow) : Screen
    data class Play(
        val channel: Channel,
        val list: List<Channel>,
        val index: Int,
        val favoriteId: String
    ) : Screen
    data object Home : Screen
    data object Search : Screen
    data object Settings : Screen
    data object Account : Screen
    data object CatchUp : Screen
}
