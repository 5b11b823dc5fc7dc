/*
 * Loads the latest series shows; failures other than cancellation give an empty list.
 */
package com.example.iptvplayer

import java.util.concurrent.CancellationException

internal suspend fun IptvViewModel.loadLatestShows(): List<SeriesShow> {
    return try {
        latestShows()
    } catch (e: CancellationException) { throw e } catch (t: Throwable) {
        emptyList()
    }
}
