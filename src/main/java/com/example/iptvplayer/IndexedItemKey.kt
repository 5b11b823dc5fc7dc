/*
 * Wraps an (index, item) key function as one that takes only an index and looks up the item
 * itself.
 */
package com.example.iptvplayer

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
