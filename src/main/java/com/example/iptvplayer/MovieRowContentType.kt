/*
 * Gives every movie row item a null content type after indexing the list.
 */
package com.example.iptvplayer

internal class MovieRowContentType(
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
