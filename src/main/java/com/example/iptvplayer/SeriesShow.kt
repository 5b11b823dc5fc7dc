package com.example.iptvplayer

// A series = the parent show, which groups every season+episode. Episodes live
// inside it (s1e1, s1e2, ...).
data class SeriesShow(
    val id: String,
    val name: String,
    val logo: String?,
    val group: String,
    val episodes: List<Episode>,
    // Xtream series id plus optional show metadata
    val xtreamSeriesId: Int? = null,
    val plot: String? = null,
    val added: Long = 0L,          // 0 if unknown
    val rating: Double? = null,
    val year: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val backdrop: String? = null,
)
