package com.example.iptvplayer

import java.util.concurrent.CancellationException

internal suspend fun IptvViewModel.loadFavoriteChannels(): List<Channel> {
    // Any failure loading favorites yields an empty list; cancellation still propagates.
    return try {
        favoriteChannels()
    } catch (e: CancellationException) { throw e } catch (t: Throwable) {
        emptyList()
    }
}
