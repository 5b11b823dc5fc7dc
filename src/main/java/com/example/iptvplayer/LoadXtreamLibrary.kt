package com.example.iptvplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads an Xtream playlist. Account info, live channels, movies and series each come from
 * their own API call, and the four calls run concurrently.
 */
internal suspend fun CoroutineScope.loadXtreamLibrary(
    playlist: Playlist,
    model: IptvViewModel
): Pair<Library, AccountInfo?> {
    val api = XtreamApi(playlist, model.liveFormat)
    val account = async { AccountLoader(api)() }
    val live = async { LiveLoader(api)() }
    val movies = async { MoviesLoader(api)() }
    val series = async { SeriesLoader(api)() }
    // Every request is launched before this first await, so the four calls overlap; a failure
    // surfaces at its await.
    val info = account.await()
    return Library(live.await(), movies.await(), series.await()) to info
}
