/*
 * Gives every grid item a null content type, after indexing `items`.
 */
package com.example.iptvplayer

internal class CatchUpItemContentType(
    private val items: List<EpgEntry>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
