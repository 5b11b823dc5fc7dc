/*
 * Maps an index to a key by applying key to the index and its movie.
 */
package com.example.iptvplayer

internal class MovieRowKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
