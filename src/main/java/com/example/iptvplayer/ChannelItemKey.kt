/*
 * Turns an (index, channel) key function into an index-only key over items.
 */
package com.example.iptvplayer

internal class ChannelItemKey(
    private val key: (Int, Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
