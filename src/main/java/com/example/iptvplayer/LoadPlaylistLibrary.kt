/*
 * Builds a playlist's library according to its kind: Xtream playlists use the concurrent API
 * loader, while M3U sources (a URL or a content URI) are read as text and parsed, with no account
 * info.
 */
package com.example.iptvplayer

import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.coroutineScope

internal suspend fun loadPlaylistLibrary(
    playlist: Playlist,
    model: IptvViewModel
): Pair<Library, AccountInfo?> = when (playlist.kind) {
    // coroutineScope supplies the receiver scope that loadXtreamLibrary's async calls need, and it
    // returns only after all of them finish.
    PlaylistKind.XTREAM -> coroutineScope { loadXtreamLibrary(playlist, model) }
    PlaylistKind.M3U_URL -> {
        M3uParser.buildLibrary(fetchText(playlist.url)) to null
    }
    PlaylistKind.M3U_FILE -> {
        // A null stream from the content resolver is turned into an IOException that asks the user
        // to add the file again.
        val input = model.app.contentResolver.openInputStream(Uri.parse(playlist.url))
            ?: throw IOException("The file could not be opened. Add it again from Change playlist.")
        val content = input.bufferedReader().use { it.readText() }
        M3uParser.buildLibrary(content) to null
    }
}
