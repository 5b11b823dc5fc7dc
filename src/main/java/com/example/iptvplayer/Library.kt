/*
 * Holds loaded content in three lists: live channels, movies and series.
 */
package com.example.iptvplayer

data class Library(
    val live: List<Channel>,
    val movies: List<Channel>,
    val shows: List<SeriesShow>,
) {
    /**
     * True only when all three lists are empty; a single item in any one of them makes it false.
     */
    val isEmpty get() = live.isEmpty() && movies.isEmpty() && shows.isEmpty()
    companion object { val EMPTY = Library(emptyList(), emptyList(), emptyList()) }
}
