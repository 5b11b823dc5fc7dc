package com.example.iptvplayer

// The order of the movie and series grids; label is what the sort menu shows.
enum class VodSort(val label: String) {
    ADDED("Recently added"),
    AZ("A to Z"),
    RATING("Rating"),
}
