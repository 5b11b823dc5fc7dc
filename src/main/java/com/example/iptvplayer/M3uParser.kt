/*
 * Parses M3U playlist text line by line. Each #EXTINF or #EXTGRP line stores a pending name, logo
 * and group, and the next line that does not start with "#" is taken as the URL, which uses up
 * that metadata to make a Channel. classify picks live, movie or series from the URL path, then
 * the group title, then the file extension together with an SxxExx name. buildLibrary splits the
 * channels by type, and buildShows groups the series entries into shows sorted by name, with
 * episodes ordered by season and episode.
 */
package com.example.iptvplayer

import java.util.Locale

/** Turns playlist text into a [Library]. */
object M3uParser {

    // name="value" attribute pairs on an #EXTINF line.
    private val attrRegex = Regex("""([\w-]+)="([^"]*)"""")

    // SxxExx pattern used to guess series entries. Group 1 = show name, 2 = season, 3 = episode.
    private val episodeRegex = Regex("""(?i)^(.*?)[\s._\-:|]*S(\d{1,2})[\s._-]*E(\d{1,3})""")

    /**
     * Consulted only when neither the URL path nor the group decides the type; compared against
     * the lowercased text after the last dot, with any query removed.
     */
    private val videoExtensions = setOf("mp4", "mkv", "avi", "mov", "m4v", "wmv", "flv", "webm")

    /** Parses the raw text and groups it into live / movies / series. */
    fun buildLibrary(text: String): Library {
        val channels = parse(text)
        val live = channels.filter { it.type == ContentType.LIVE }
        val movies = channels.filter { it.type == ContentType.MOVIE }
        val series = channels.filter { it.type == ContentType.SERIES }
        return Library(
            live = live,
            movies = movies,
            shows = buildShows(series)
        )
    }

    fun parse(text: String): List<Channel> {
        val result = ArrayList<Channel>()
        // These hold metadata until the next URL line uses it; a second #EXTINF before any URL
        // overwrites the first one's values.
        var pendingName: String? = null
        var pendingLogo: String? = null
        var pendingGroup: String? = null

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val attrs = HashMap<String, String>()
                    // End of the last attribute; the name is read after it so commas inside
                    // attribute values are skipped, e.g. group-title="A, B",News gives "News".
                    var lastAttrEnd = -1
                    for (m in attrRegex.findAll(line)) {
                        // Keys are lowercased so TVG-LOGO and tvg-logo match; a repeated key keeps
                        // its last value.
                        attrs[m.groupValues[1].lowercase()] = m.groupValues[2]
                        lastAttrEnd = m.range.last
                    }
                    // With no attributes the whole line is searched, so "#EXTINF:-1,News" gives
                    // "News"; with no comma the name falls back to tvg-name, then "Unknown".
                    val afterQuote = if (lastAttrEnd >= 0) line.substring(lastAttrEnd + 1) else line
                    val display = afterQuote.substringAfter(",", "").trim()
                    pendingName = display.ifEmpty { attrs["tvg-name"] ?: "Unknown" }
                    pendingLogo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() }
                    pendingGroup = attrs["group-title"]?.takeIf { it.isNotBlank() }
                }
                // This only wins when it follows #EXTINF, because each #EXTINF resets
                // pendingGroup, to null if it has no group-title.
                line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    pendingGroup = line.substringAfter(":").trim()
                }
                line.startsWith("#") -> {
                    // Other directives (#EXTM3U, #EXTVLCOPT, ...) are ignored.
                }
                else -> {
                    // Any line that is not a directive counts as a URL, even without an #EXTINF;
                    // such an entry is named by its URL and grouped as "Uncategorized".
                    val url = line
                    val type = classify(url, pendingGroup ?: "Uncategorized", pendingName ?: url)
                    result.add(
                        Channel(
                            url,
                            pendingName ?: url,
                            url,
                            pendingLogo,
                            pendingGroup ?: "Uncategorized",
                            type
                        )
                    )
                    // Cleared so one entry's metadata never carries over to the next URL.
                    pendingName = null
                    pendingLogo = null
                    pendingGroup = null
                }
            }
        }
        return result
    }

    /**
     * URL path beats group, and group beats extension; for example a URL containing "/live/" in
     * group "Series" is LIVE.
     */
    fun classify(url: String, group: String, name: String): ContentType {
        val u = url.lowercase()
        if (u.contains("/series/")) return ContentType.SERIES
        if (u.contains("/movie/") || u.contains("/movies/")) return ContentType.MOVIE
        if (u.contains("/live/")) return ContentType.LIVE
        val g = group.lowercase()
        if (g.contains("series") || g.contains("tv show") || g.contains("serie")) return ContentType.SERIES
        if (g.contains("movie") || g.contains("vod") || g.contains("film") || g.contains("cinema")) return ContentType.MOVIE
        val ext = u.substringBefore('?').substringAfterLast('.', "")
        if (ext in videoExtensions) {
            return if (episodeRegex.containsMatchIn(name)) ContentType.SERIES else ContentType.MOVIE
        }
        return ContentType.LIVE
    }

    fun buildShows(series: List<Channel>): List<SeriesShow> {
        // Pair each episode with its show name (the full channel name when no SxxExx match is found).
        val episodes = series.map { channel ->
            val match = episodeRegex.find(channel.name)
            // "My Show - S02E05" gives show "My Show", season 2, episode 5; with no match, or an
            // empty prefix as in "S01E02 Pilot", the full name is the show, with season and
            // episode 0.
            val show = match?.groupValues?.get(1)?.trim()?.trimEnd('-', ':', '|')?.trim()
                ?.takeIf { it.isNotEmpty() } ?: channel.name
            show to Episode(
                season = match?.groupValues?.get(2)?.toIntOrNull() ?: 0,
                episode = match?.groupValues?.get(3)?.toIntOrNull() ?: 0,
                title = channel.name,
                channel = channel,
            )
        }
        // Grouping by name alone merges same-named shows from different groups, keeping their
        // first appearance order; the group comes from the first entry and the logo from the first
        // entry that has one.
        val grouped = episodes.groupBy({ it.first }, { it.second })
            .map { (name, entries) ->
                SeriesShow(
                    id = "m3u-series:$name",
                    name = name,
                    logo = entries.firstNotNullOfOrNull { it.channel.logo },
                    group = entries.first().channel.group,
                    episodes = entries.sortedWith(
                        compareBy(Episode::season, Episode::episode)
                    ),
                )
            }
        // Sorting ignores case, so "alpha" comes before "Beta".
        return grouped.sortedBy { it.name.lowercase() }
    }
}
