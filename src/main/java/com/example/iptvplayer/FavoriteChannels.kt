package com.example.iptvplayer

internal suspend fun IptvViewModel.loadFavoriteChannels(): List<Channel> {
    // Any Throwable from loading favorites yields an empty list instead of propagating.
    return try {
        favoriteChannels()
    } catch (t: Throwable) {
        emptyList()
    }
}
