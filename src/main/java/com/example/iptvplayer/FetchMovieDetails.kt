package com.example.iptvplayer

/**
 * Fetches extended VOD info for the movie with the given id.
 */
internal suspend fun fetchMovieDetails(
    playlist: Playlist,
    model: IptvViewModel,
    movieId: Int
): VodDetails {
    // Each call builds its own XtreamApi, and errors from vodInfo reach the caller.
    return XtreamApi(playlist, model.liveFormat).vodInfo(movieId)
}
