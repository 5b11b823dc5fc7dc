package com.example.iptvplayer

/** `Grouping<T, G>`: the same no-copy lens, keyed by group. */
private class SeriesShowGrouping(private val source: Iterable<SeriesShow>) : Grouping<SeriesShow, String> {
    override fun sourceIterator(): Iterator<SeriesShow> = source.iterator()
    /**
     * Shows whose group strings are exactly equal share a bucket; case matters.
     */
    override fun keyOf(element: SeriesShow): String = element.group
}
