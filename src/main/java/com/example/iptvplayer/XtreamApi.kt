/*
 * Builds Xtream Codes request and stream URLs from a Playlist's address and credentials, reads
 * JSON text through fetchText, and maps it into AccountInfo, Channel, SeriesShow, Episode,
 * VodDetails and EpgEntry values. The live, movie and series loaders each start two requests at
 * once: a category list and an item list. They then turn each item's category_id into a group
 * name. Series arrive without episodes, and episodes() fills one show later. All state is fixed at
 * construction.
 */
package com.example.iptvplayer

import android.net.Uri
import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Xtream Codes client. Categories and stream lists are fetched in parallel.
 *
 *  - Live:   /live/{user}/{pass}/{id}.{ext}
 *  - Movies: /movie/{user}/{pass}/{id}.{ext}
 *  - Series: /series/{user}/{pass}/{id}.{ext}
 */
class XtreamApi(
    private val playlist: Playlist,
    private val liveFormat: String
) {
    private val base: String = playlist.url.trim().trimEnd('/').let { raw ->
        if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw else "http://$raw"
    }
    private val user: String = playlist.username.trim()
    private val pass: String = playlist.password.trim()
    /**
     * Credentials go into stream URL path segments with Uri.encode, where a space becomes %20. In
     * api() query parameters use URLEncoder, where a space becomes "+".
     */
    private val cred: String = "${Uri.encode(user)}/${Uri.encode(pass)}"

    /** Parses a JSON array, or returns an empty one if the text is not a valid array. */
    private fun jsonList(text: String): JSONArray =
        try { JSONArray(text) } catch (_: Exception) { JSONArray() }

    /**
     * With no action the URL carries only the credentials, which account() uses to read user_info.
     * Any extra text is appended unencoded and must start with "&".
     */
    private fun api(action: String? = null, extra: String = ""): String {
        val encodedUser = URLEncoder.encode(user, "UTF-8")
        val encodedPass = URLEncoder.encode(pass, "UTF-8")
        val actionParam = if (action == null) "" else "&action=$action"
        return "$base/player_api.php?username=$encodedUser&password=$encodedPass$actionParam$extra"
    }

    // ---- account --------------------------------------------------------------

    /** Reads the account's user_info block. */
    suspend fun account(): AccountInfo {
        val body = fetchText(api())
        // Any body that is not a JSON object, such as an HTML error page, becomes this readable
        // IOException.
        val root = try { JSONObject(body) } catch (_: Exception) {
            throw IOException("The server did not answer like an Xtream Codes server. " +
                "Check the server address.")
        }
        val user = root.optJSONObject("user_info")
        // A missing auth field defaults to 1, so login fails only on an explicit 0 or a missing
        // user_info block.
        if (user == null || user.optInt("auth", 1) == 0) {
            throw IOException("Login failed. Check the server, username and password.")
        }
        // exp_date and created_at are read as seconds and multiplied by 1000 into milliseconds, so
        // "1700000000" becomes 1700000000000. isTrial is null when the field is absent and true
        // only for "1".
        return AccountInfo(
            status = user.str("status"),
            expiresAt = user.str("exp_date")?.toLongOrNull()?.times(1000),
            maxConnections = user.str("max_connections"),
            activeConnections = user.str("active_cons"),
            createdAt = user.str("created_at")?.toLongOrNull()?.times(1000),
            isTrial = user.str("is_trial")?.let { it == "1" }
        )
    }

    // ---- categories + content -------------------------------------------------

    /** category_id -> name for one action (live, movies or series). */
    private suspend fun categories(action: String): Map<String, String> {
        // A malformed category response gives an empty map, so every item falls back to
        // "Uncategorized". A duplicate category_id keeps the last name seen.
        val arr = jsonList(fetchText(api(action)))
        val out = HashMap<String, String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.str("category_id") ?: continue
            out[id] = o.str("category_name") ?: "Uncategorized"
        }
        return out
    }

    /** Live channels with group titles (each channel's own category — not one flat group). */
    suspend fun live(): List<Channel> = coroutineScope {
        // Both requests run at the same time inside coroutineScope. A failure in either one
        // cancels the other and is rethrown from live().
        val catsJob = async { categories("get_live_categories") }
        val streamsJob = async {
            val txt = fetchText(api("get_live_streams"))
            // Unlike movies() and series(), an unreadable live list throws an error instead of
            // producing an empty result.
            try { JSONArray(txt) } catch (_: Exception) {
                throw IOException("The server sent an unreadable channel list. Try again later.")
            }
        }
        val cats = catsJob.await()
        val arr = streamsJob.await()
        val out = ArrayList<Channel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing or negative stream_id maps to -1 and the entry is skipped. Such an entry
            // would have no usable stream URL.
            val id = o.optInt("stream_id", -1).takeIf { it >= 0 } ?: continue
            // archiveDays holds archive days. When tv_archive is "1", a missing, unparsable or
            // zero duration still yields at least 1. Otherwise it is 0.
            out.add(
                Channel(
                    id = "live:$id",
                    name = o.str("name") ?: "Channel $id",
                    url = "$base/live/$cred/$id.$liveFormat",
                    logo = o.str("stream_icon"),
                    group = cats[o.str("category_id")] ?: "Uncategorized",
                    type = ContentType.LIVE,
                    streamId = id,
                    archiveDays = if (o.str("tv_archive") == "1")
                        (o.str("tv_archive_duration")?.toIntOrNull() ?: 1).coerceAtLeast(1) else 0
                )
            )
        }
        // The filled list is the value of coroutineScope and so the result of live().
        out
    }

    /** Movies (VOD) with category groups, date added and rating. */
    suspend fun movies(): List<Channel> = coroutineScope {
        val catsJob = async { categories("get_vod_categories") }
        val streamsJob = async {
            jsonList(fetchText(api("get_vod_streams")))
        }
        val cats = catsJob.await()
        val arr = streamsJob.await()
        val out = ArrayList<Channel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optInt("stream_id", -1).takeIf { it >= 0 } ?: continue
            // When the server gives no container extension, the URL ends in ".mp4".
            val ext = o.str("container_extension") ?: "mp4"
            // added stays in the server's units, with 0 when missing or not numeric. A rating of
            // zero or below, or one that does not parse, becomes null.
            out.add(
                Channel(
                    id = "movie:$id",
                    name = o.str("name") ?: "Movie $id",
                    url = "$base/movie/$cred/$id.$ext",
                    logo = o.str("stream_icon"),
                    group = cats[o.str("category_id")] ?: "Uncategorized",
                    type = ContentType.MOVIE,
                    streamId = id,
                    added = o.str("added")?.toLongOrNull() ?: 0L,
                    rating = o.str("rating")?.toDoubleOrNull()?.takeIf { it > 0 }
                )
            )
        }
        out
    }

    /** Series shells (no episodes) with metadata and last_modified. */
    suspend fun series(): List<SeriesShow> = coroutineScope {
        val catsJob = async { categories("get_series_categories") }
        val streamsJob = async {
            jsonList(fetchText(api("get_series")))
        }
        val cats = catsJob.await()
        val arr = streamsJob.await()
        val out = ArrayList<SeriesShow>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // series_id is the value episodes() later sends as the show's identifier.
            val sid = o.optInt("series_id", -1).takeIf { it >= 0 } ?: continue
            // last_modified serves as added. year takes the first four characters of the first
            // field present, so "2019-05-01" gives "2019".
            out.add(
                SeriesShow(
                    id = "series:$sid",
                    name = o.str("name") ?: "Series $sid",
                    logo = o.str("cover"),
                    group = cats[o.str("category_id")] ?: "Uncategorized",
                    episodes = emptyList(),
                    xtreamSeriesId = sid,
                    plot = o.str("plot"),
                    added = o.str("last_modified")?.toLongOrNull() ?: 0L,
                    rating = o.str("rating")?.toDoubleOrNull()?.takeIf { it > 0 },
                    year = (o.str("releaseDate") ?: o.str("release_date") ?: o.str("year"))
                        ?.take(4),
                    genre = o.str("genre"),
                    cast = o.str("cast"),
                    director = o.str("director"),
                    backdrop = o.opt("backdrop_path").firstImage()
                )
            )
        }
        out
    }

    suspend fun episodes(show: SeriesShow): List<Episode> {
        // A show without a series id keeps whatever episodes it already holds, and no request is
        // made.
        val sid = show.xtreamSeriesId ?: return show.episodes
        // Unlike account(), a non-object body here throws a JSONException from the constructor
        // without a friendly message.
        val root = JSONObject(fetchText(api("get_series_info", "&series_id=$sid")))
        val episodeObjects = ArrayList<JSONObject>()
        // Episodes may arrive as arrays nested inside an object keyed by season, or as plain
        // arrays. collectObjects walks any nesting depth.
        collectObjects(root.opt("episodes"), episodeObjects)
        // Episodes are sorted by season, then by episode number. The sort is stable, so ties,
        // including the default 0, keep server order.
        return episodeObjects.mapNotNull { o ->
            val id = o.str("id") ?: return@mapNotNull null
            val ext = o.str("container_extension") ?: "mp4"
            // A missing or non-numeric season or episode number becomes 0, and the title then
            // falls back to "Episode 0".
            val season = o.str("season")?.toIntOrNull() ?: 0
            val number = o.str("episode_num")?.toIntOrNull() ?: 0
            val title = o.str("title") ?: "Episode $number"
            // The episode image comes from info.movie_image, falling back to the show's logo.
            Episode(
                season = season,
                episode = number,
                title = title,
                channel = Channel(
                    id = "episode:$id",
                    name = title,
                    url = "$base/series/$cred/$id.$ext",
                    logo = o.optJSONObject("info")?.str("movie_image") ?: show.logo,
                    group = show.group,
                    type = ContentType.SERIES
                )
            )
        }.sortedWith(compareBy({ it.season }, { it.episode }))
    }

    /** Catch-up / timeshift URL for one EPG entry:
     *  {base}/timeshift/{user}/{pass}/{durationMinutes}/{yyyy-MM-dd:HH-mm}/{streamId}.ts */
    fun archiveUrl(streamId: Int, e: EpgEntry): String {
        // Converts the entry's span from milliseconds to whole minutes, with a minimum of 1. A
        // 45-minute programme spans 2700000 ms and gives 45, and a zero or negative span gives 1.
        val durationMin = ((e.end - e.start) / 60000).coerceAtLeast(1)
        // Prefers the server's own start text, so "yyyy-MM-dd HH:mm…" becomes "yyyy-MM-dd:HH-mm".
        // Only when that is missing or does not match is e.start formatted in the device's default
        // time zone.
        val stamp = e.startText
            ?.let { Regex("(\\d{4}-\\d{2}-\\d{2})[ T](\\d{2}):(\\d{2})").find(it)
                ?.let { m -> "${m.groupValues[1]}:${m.groupValues[2]}-${m.groupValues[3]}" } }
            ?: java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US)
                .format(java.util.Date(e.start))
        return "$base/timeshift/$cred/$durationMin/$stamp/$streamId.ts"
    }

    /** Full movie metadata from the panel. */
    suspend fun vodInfo(streamId: Int): VodDetails {
        // A response without an info object yields an empty VodDetails, not an error.
        val root = JSONObject(fetchText(api("get_vod_info", "&vod_id=$streamId")))
        val info = root.optJSONObject("info") ?: return VodDetails()
        // duration goes through formatRuntime, so clock-style values are shortened and other text
        // passes through unchanged.
        val dur = info.str("duration")
        return VodDetails(
            plot = info.str("plot") ?: info.str("description"),
            genre = info.str("genre"),
            cast = info.str("cast") ?: info.str("actors"),
            director = info.str("director"),
            backdrop = info.opt("backdrop_path").firstImage() ?: info.str("cover_big"),
            year = (info.str("releasedate") ?: info.str("release_date") ?: info.str("year"))
                ?.take(4),
            duration = dur?.let { formatRuntime(it) },
            rating = info.str("rating")?.toDoubleOrNull()?.takeIf { it > 0 }
        )
    }

    /** backdrop_path can be a JSON array (take first URL), a single string, or empty. */
    private fun Any?.firstImage(): String? = when (this) {
        is JSONArray -> (0 until length()).map { optString(it) }
            .firstOrNull { it.startsWith("http") }
        is String -> takeIf { it.startsWith("http") }
        else -> null
    }

    /** "01:42:00" → "1h 42m"; leaves already-nice strings alone. */
    private fun formatRuntime(raw: String): String {
        // Non-numeric pieces are dropped and seconds are ignored. "01:42:00" gives [1,42,0], then
        // "1h 42m". "00:42:00" gives "42m". "95 min" gives no numbers and is returned as it was.
        val parts = raw.split(":").mapNotNull { it.trim().toIntOrNull() }
        if (parts.size < 2) return raw
        val h = parts[0]; val m = parts[1]
        return buildList {
            if (h > 0) add("${h}h")
            add("${m}m")
        }.joinToString(" ")
    }

    // ---- EPG ------------------------------------------------------------------

    suspend fun shortEpg(streamId: Int, limit: Int = 4): List<EpgEntry> {
        // limit is passed to the server, which decides how many upcoming entries to return.
        val root = JSONObject(fetchText(api("get_short_epg", "&stream_id=$streamId&limit=$limit")))
        return parseListings(root)
    }

    suspend fun fullEpg(streamId: Int): List<EpgEntry> {
        // The full table shares the short EPG's parser, so both produce the same EpgEntry shape.
        val root = JSONObject(fetchText(api("get_simple_data_table", "&stream_id=$streamId")))
        return parseListings(root)
    }

    private fun parseListings(root: JSONObject): List<EpgEntry> {
        // A missing epg_listings array gives an empty schedule rather than an error.
        val arr = root.optJSONArray("epg_listings") ?: return emptyList()
        val out = ArrayList<EpgEntry>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without both timestamps are skipped. The second-based values are multiplied
            // by 1000 into milliseconds for archiveUrl and display.
            val start = o.str("start_timestamp")?.toLongOrNull() ?: continue
            val stop = o.str("stop_timestamp")?.toLongOrNull() ?: continue
            out.add(
                EpgEntry(
                    title = decode(o.str("title")),
                    description = decode(o.str("description")),
                    start = start * 1000,
                    end = stop * 1000,
                    startText = o.str("start"),
                    hasArchive = o.str("has_archive") == "1"
                )
            )
        }
        return out
    }

    // ---- helpers --------------------------------------------------------------

    private fun collectObjects(node: Any?, out: MutableList<JSONObject>) {
        when (node) {
            is JSONObject -> {
                // An object with both id and container_extension counts as an episode and is not
                // searched further. Any other object has all its values searched recursively.
                if (node.has("id") && node.has("container_extension")) {
                    out.add(node)
                } else {
                    val keys = node.keys()
                    while (keys.hasNext()) collectObjects(node.opt(keys.next()), out)
                }
            }
            is JSONArray -> for (i in 0 until node.length()) collectObjects(node.opt(i), out)
            else -> Unit
        }
    }

    /** Base64-decodes EPG text; keeps the original text if it is not valid Base64. */
    private fun decode(text: String?): String {
        // Null or blank text becomes an empty string, so titles and descriptions are never null.
        if (text.isNullOrBlank()) return ""
        return try {
            // Android's Base64.decode throws IllegalArgumentException on bad input, and then the
            // raw text is kept as it was.
            String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            text
        }
    }

    /** The value as text, or null when it is missing, JSON null or blank. */
    private fun JSONObject.str(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
}
