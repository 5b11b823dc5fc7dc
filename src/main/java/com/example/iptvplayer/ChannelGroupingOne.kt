package com.example.iptvplayer

/** `Grouping<T, G>`: a no-copy lens over a data set that answers "which bucket is this element in?". */
private class ChannelGroupingOne(private val source: Iterable<Channel>) : Grouping<Channel, String> {
    override fun sourceIterator(): Iterator<Channel> = source.iterator()
    /**
     * Channels whose group strings are exactly equal share a bucket; case matters.
     */
    override fun keyOf(element: Channel): String = element.group
}
