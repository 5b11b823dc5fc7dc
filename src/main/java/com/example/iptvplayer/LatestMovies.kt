/*
 * Loads the latest movies, turning any failure except cancellation into an empty list.
 */
package com.example.iptvplayer

import java.util.concurrent.CancellationException

internal suspend fun IptvViewModel.loadLatestMovies(): List<Channel> {
    return try {
        latestMovies()
    } catch (e: CancellationException) { throw e } catch (t: Throwable) {
        emptyList()
    }
}
