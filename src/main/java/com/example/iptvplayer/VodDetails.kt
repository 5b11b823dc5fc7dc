package com.example.iptvplayer

// A movie's details from get_vod_info; every field is optional.
data class VodDetails(
    val plot: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val backdrop: String? = null,
    val year: String? = null,
    val duration: String? = null,
    val rating: Double? = null,
)
