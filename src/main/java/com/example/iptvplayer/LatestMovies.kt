package com.example.iptvplayer

internal suspend fun IptvViewModel.loadLatestMovies(): List<Channel> {
    // Any failure while loading movies becomes an empty list for the caller.
    return try {
        latestMovies()
    } catch (t: Throwable) {
        emptyList()
    }
}
