package com.example.iptvplayer

/** Persists a freshly downloaded library for this playlist. */
internal fun saveLibrary(
    model: IptvViewModel,
    playlist: Playlist,
    library: Library,
    info: AccountInfo?
) = LibraryCache.save(model.app, playlist.id, library, info)
