/*
 * Gives every index a null content type; an index outside the list throws.
 */
package com.example.iptvplayer

internal class SeriesRowContentType(private val items: List<com.example.iptvplayer.SeriesShow>) : (kotlin.Int) -> kotlin.Any? {
    override fun invoke(index: kotlin.Int): kotlin.Any? {
        items[index]
        return null
    }
}
