/*
 * Turns a list position into the key computed from the item there.
 */
package com.example.iptvplayer

private class ListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
