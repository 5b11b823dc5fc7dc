/*
 * Writes a Library and optional AccountInfo to a gzip-compressed JSON file in the app cache
 * directory, one file per playlist, and reads them back. save emits a version number, an optional
 * account object and arrays for live, movies and shows. Channels, shows and episodes are stored as
 * positional arrays, so the read helpers must consume values in exactly the order the write
 * helpers emit them. load returns null when the file is absent, has a different version or fails
 * to parse at any step.
 */
package com.example.iptvplayer

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * On-disk cache of the normalized [Library], one file per playlist. Stored as
 * gzip'd JSON via streaming [JsonWriter]/[JsonReader].
 */
object LibraryCache {

    /**
     * Stored under "v" and compared on load; since records are positional, any change to field
     * order or count needs a new value here so older files are rejected.
     */
    private const val VERSION = 2

    private fun file(ctx: Context, playlistId: String): File {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "my list/1" maps to library_my_list_1.json.gz.
        val safe = playlistId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return File(ctx.cacheDir, "library_$safe.json.gz")
    }

    fun delete(ctx: Context, playlistId: String) { file(ctx, playlistId).delete() }

    /**
     * Persist the library (write to .tmp, then rename over the target) plus the
     * account, if given. Any failure removes the .tmp file.
     */
    fun save(ctx: Context, playlistId: String, lib: Library, acc: AccountInfo?) {
        val dst = file(ctx, playlistId)
        val tmp = File(dst.path + ".tmp")
        // A failure anywhere in the block, including the rename, is caught here, and the existing
        // target file is left untouched until the new data is fully written.
        runCatching {
            // The rename at the end runs only after this use block closes the chain, so the gzip
            // trailer is flushed into the temporary file before it replaces the target.
            JsonWriter(OutputStreamWriter(BufferedOutputStream(GZIPOutputStream(FileOutputStream(tmp))), Charsets.UTF_8)).use { w ->
                w.beginObject()
                // Written first so that load meets the version before the arrays and can stop
                // without parsing them.
                w.name("v").value(VERSION.toLong())
                if (acc != null) {
                    w.name("acc").beginObject()
                    w.name("status").value(acc.status)
                    // Absent values are written as explicit JSON null, which readAccount turns
                    // back into null through longOrNull.
                    w.name("exp"); acc.expiresAt?.let { w.value(it) } ?: w.nullValue()
                    w.name("max").value(acc.maxConnections)
                    w.name("act").value(acc.activeConnections)
                    w.name("created"); acc.createdAt?.let { w.value(it) } ?: w.nullValue()
                    w.name("trial"); acc.isTrial?.let { w.value(it) } ?: w.nullValue()
                    w.endObject()
                }
                w.name("live").beginArray(); lib.live.forEach { writeChannel(w, it) }; w.endArray()
                w.name("movies").beginArray(); lib.movies.forEach { writeChannel(w, it) }; w.endArray()
                w.name("shows").beginArray()
                lib.shows.forEach { s ->
                    w.beginArray()
                    // Show layout is id, name, logo, group, series id, plot, added, rating, year,
                    // genre, cast, director, backdrop, then the episode array; readShows reads in
                    // the same order.
                    w.value(s.id); w.value(s.name); w.value(s.logo); w.value(s.group)
                    s.xtreamSeriesId?.let { w.value(it.toInt()) } ?: w.nullValue()
                    w.value(s.plot); w.value(s.added); writeRating(w, s.rating); w.value(s.year)
                    w.value(s.genre); w.value(s.cast); w.value(s.director); w.value(s.backdrop)
                    // Each episode is a nested array of season, episode number, title and then the
                    // full channel array.
                    w.beginArray()
                    s.episodes.forEach { e ->
                        w.beginArray()
                        w.value(e.season); w.value(e.episode); w.value(e.title)
                        writeChannel(w, e.channel)
                        w.endArray()
                    }
                    w.endArray()
                    w.endArray()
                }
                w.endArray()
                w.endObject()
            }
            dst.delete(); tmp.renameTo(dst)
        }.onFailure { tmp.delete() }
    }

    /** Returns library + the saved account (nullable), or null if missing, unreadable or of another version. */
    fun load(ctx: Context, playlistId: String): Pair<Library, AccountInfo?>? {
        val f = file(ctx, playlistId)
        if (!f.exists()) return null
        return runCatching {
            JsonReader(InputStreamReader(BufferedInputStream(GZIPInputStream(FileInputStream(f))), Charsets.UTF_8)).use { r ->
                var live = emptyList<Channel>(); var movies = emptyList<Channel>(); var shows = emptyList<SeriesShow>()
                var acc: AccountInfo? = null
                r.beginObject()
                while (r.hasNext()) {
                    when (r.nextName()) {
                        "v" -> { if (r.nextInt() != VERSION) return null }
                        "acc" -> acc = readAccount(r)
                        "live" -> live = readChannels(r)
                        "movies" -> movies = readChannels(r)
                        "shows" -> shows = readShows(r)
                        else -> r.skipValue()
                    }
                }
                r.endObject()
                Library(live, movies, shows) to acc
            }
        }.getOrNull()
    }

    private fun readAccount(r: JsonReader): AccountInfo {
        var status: String? = null; var exp: Long? = null; var maxC: String? = null
        var actC: String? = null; var created: Long? = null; var trial: Boolean? = null
        r.beginObject()
        while (r.hasNext()) when (r.nextName()) {
            "status" -> status = str(r)
            "exp" -> exp = longOrNull(r)
            "max" -> maxC = str(r)
            "act" -> actC = str(r)
            "created" -> created = longOrNull(r)
            "trial" -> trial = if (r.peek() == JsonToken.NULL) { r.nextNull(); null } else r.nextBoolean()
            else -> r.skipValue()
        }
        r.endObject()
        return AccountInfo(status, exp, maxC, actC, created, trial)
    }

    private fun writeChannel(w: JsonWriter, c: Channel) {
        w.beginArray()
        w.value(c.id); w.value(c.name); w.value(c.url); w.value(c.logo); w.value(c.group)
        // The enum is stored by position, so reordering ContentType entries changes how existing
        // files decode; an index out of range on read throws and load yields null.
        w.value(c.type.ordinal)
        c.streamId?.let { w.value(it.toInt()) } ?: w.nullValue()
        w.value(c.added); writeRating(w, c.rating); w.value(c.archiveDays)
        w.endArray()
    }
    /**
     * Android's JsonWriter rejects NaN in strict mode, so NaN ratings are stored as null and come
     * back as null rather than NaN.
     */
    private fun writeRating(w: JsonWriter, r: Double?) { if (r == null || r.isNaN()) w.nullValue() else w.value(r) }

    private fun readChannels(r: JsonReader): List<Channel> { val channels = ArrayList<Channel>(); r.beginArray(); while (r.hasNext()) channels.add(readChannel(r)); r.endArray(); return channels }

    private fun readChannel(r: JsonReader): Channel {
        r.beginArray()
        // Order mirrors writeChannel; id, name, url and group use nextString, so a JSON null in
        // those positions throws, while logo may be null.
        val id = r.nextString(); val name = r.nextString(); val url = r.nextString()
        val logo = str(r); val group = r.nextString()
        val type = ContentType.entries[r.nextInt()]
        // Stream ids are written as Int and read through nextLong, which accepts any integer
        // token, then narrowed back to Int.
        val sid = longOrNull(r)?.toInt()
        val added = r.nextLong(); val rating = doubleOrNull(r); val archive = r.nextInt()
        r.endArray()
        return Channel(id, name, url, logo, group, type, sid, added, rating, archive)
    }

    private fun readShows(r: JsonReader): List<SeriesShow> {
        val shows = ArrayList<SeriesShow>()
        r.beginArray()
        while (r.hasNext()) {
            r.beginArray()
            val id = r.nextString(); val name = r.nextString(); val logo = str(r)
            val group = r.nextString(); val sid = longOrNull(r)?.toInt(); val plot = str(r)
            val added = r.nextLong(); val rating = doubleOrNull(r); val year = str(r)
            val genre = str(r); val cast = str(r); val director = str(r); val backdrop = str(r)
            val episodes = ArrayList<Episode>()
            r.beginArray()
            while (r.hasNext()) {
                r.beginArray()
                val season = r.nextInt(); val episode = r.nextInt(); val title = r.nextString()
                val ch = readChannel(r)
                r.endArray()
                episodes.add(Episode(season, episode, title, ch))
            }
            r.endArray()
            // The first endArray closes the episode list and this one closes the show record;
            // skipping either would misalign the next show.
            r.endArray()
            shows.add(SeriesShow(id, name, logo, group, episodes, sid, plot, added, rating, year, genre, cast, director, backdrop))
        }
        r.endArray()
        return shows
    }

    // JsonReader helpers: peek() for null before reading strings/longs/doubles.
    private fun str(r: JsonReader): String? = if (r.peek() == JsonToken.NULL) { r.nextNull(); null } else r.nextString()
    /**
     * Consumes an explicit null token so the reader advances past it; calling nextLong on a null
     * token would throw.
     */
    private fun longOrNull(r: JsonReader): Long? = if (r.peek() == JsonToken.NULL) { r.nextNull(); null } else r.nextLong()
    private fun doubleOrNull(r: JsonReader): Double? = if (r.peek() == JsonToken.NULL) { r.nextNull(); null } else r.nextDouble()
}
