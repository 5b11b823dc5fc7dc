/*
 * Adapts an (index, entry) key function into the index-only key lambda.
 */
package com.example.iptvplayer

internal class CatchUpItemKey(
    private val key: (Int, EpgEntry) -> Any,
    private val items: List<EpgEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
