package com.example.iptvplayer

internal suspend fun IptvViewModel.loadLatestShows(): List<SeriesShow> {
    // Errors loading shows are swallowed; the caller receives an empty list.
    return try {
        latestShows()
    } catch (t: Throwable) {
        emptyList()
    }
}
