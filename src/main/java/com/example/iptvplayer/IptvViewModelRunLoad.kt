package com.example.iptvplayer

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads a playlist's library and applies it. On failure a background refresh keeps the
 *  saved copy, while a foreground load reports the error and restores the previous playlist. */
internal suspend fun runLoad(
    scope: CoroutineScope,
    model: IptvViewModel,
    background: Boolean,
    playlist: Playlist,
    restoreActive: Playlist?,
    onSuccess: () -> Unit,
    seq: Int,
) {
    if (background) model.refreshing = true else model.loading = true
    model.error = null
    val t0 = System.currentTimeMillis()
    try {
        val (incoming, acct) = model.fetchLibrary(playlist)
        // A background refresh of the active Xtream playlist keeps the movies and series
        // already shown when the new load returns none.
        val library = if (background &&
            model.active?.id == playlist.id &&
            playlist.kind == PlaylistKind.XTREAM
        ) incoming.copy(
            movies = incoming.movies.ifEmpty { model.library.movies },
            shows = incoming.shows.ifEmpty { model.library.shows },
        ) else incoming

        if (library.isEmpty) {
            if (!background) {
                model.error = "The playlist loaded, but it has no channels, movies or series."
                // Put the last working playlist back.
                restoreActive?.let { model.active = it }
            }
            // An empty library is never applied. A background refresh keeps the saved copy and
            // shows no message. Finally still clears the flags.
            return
        }
        model.apply(playlist, library, acct, background)
        // Whole seconds, truncated, covering fetch and apply: 2500 ms gives 2.
        model.lastLoadSeconds = ((System.currentTimeMillis() - t0) / 1000).toInt()
        model.storage.setLong("lastUpdate:${playlist.id}", System.currentTimeMillis())
        // Finish the post-load work off the main thread.
        scope.launch(heavyWork) { saveLibrary(model, playlist, library, acct) }
        // Runs once the library is applied, without waiting for the launched saveLibrary.
        onSuccess()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine propagates instead of being reported as a load
        // error by the Throwable catch below.
        throw e
    } catch (e: OutOfMemoryError) {
        // Reclaim what memory we can before reporting the failure.
        System.gc()
        if (background) {
            model.message =
                "Not enough memory to update the playlist, showing the saved copy."
        } else {
            model.error =
                "This device ran out of memory while loading the playlist. " +
                    "Restart StreamBox and try again."
            restoreActive?.let { model.active = it }
        }
    } catch (e: Throwable) {
        if (background) {
            model.message = "Could not update the playlist, showing the saved copy."
        } else {
            // Falls back to the exception class name when there is no message.
            model.error = "Could not load the playlist: " +
                (e.message ?: e.javaClass.simpleName)
            restoreActive?.let { model.active = it }
        }
    } finally {
        // A superseded load must not clear the flags a newer load is using.
        if (seq == model.loadSeq) {
            model.loading = false
            model.refreshing = false
        }
    }
}
