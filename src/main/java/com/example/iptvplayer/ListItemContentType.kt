/*
 * Maps a list position to the content type of the item at that position.
 */
package com.example.iptvplayer

private class ListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
