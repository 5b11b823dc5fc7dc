/*
 * Turns an index into a key by passing the index and its channel to key.
 */
package com.example.iptvplayer

internal class LiveChannelKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
