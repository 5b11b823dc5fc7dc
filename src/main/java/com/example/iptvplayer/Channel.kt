package com.example.iptvplayer

// ============================================================ TV
data class Channel(
    val id: String, val name: String, val url: String, val logo: String?,
    val group: String, val type: ContentType, val streamId: Int? = null,
    val added: Long = 0,
    val rating: Double? = null,
    val archiveDays: Int = 0       // catch-up archive length in days
)
