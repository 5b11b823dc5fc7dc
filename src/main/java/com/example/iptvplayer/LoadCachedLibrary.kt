package com.example.iptvplayer

/** The library [LibraryCache] holds for this playlist. */
internal fun loadCachedLibrary(model: IptvViewModel, playlist: Playlist): Pair<Library, AccountInfo?>? =
    LibraryCache.load(model.app, playlist.id)
