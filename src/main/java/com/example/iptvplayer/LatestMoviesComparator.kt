package com.example.iptvplayer

/** Movies whose `added` timestamp is newest come first. */
private object LatestMoviesComparator : Comparator<Channel> {
    /**
     * Equal timestamps compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Channel, b: Channel): Int =
        // Newest first: higher timestamp sorts earlier.
        compareValues(b.added, a.added)
}
