/*
 * One programme-guide slot with its timing and archive availability.
 */
package com.example.iptvplayer

data class EpgEntry(val title: String, val description: String, val start: Long, val end: Long, val startText: String? = null, val hasArchive: Boolean = false)
