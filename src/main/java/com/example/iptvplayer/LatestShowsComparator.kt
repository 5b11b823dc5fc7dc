package com.example.iptvplayer

/** TV-show counterpart of [LatestMoviesComparator] - same reversed-natural-order trick. */
private object LatestShowsComparator : Comparator<SeriesShow> {
    /**
     * Passing b before a reverses the natural order, so the largest added value sorts first.
     */
    override fun compare(a: SeriesShow, b: SeriesShow): Int =
        compareValues(b.added, a.added)
}
