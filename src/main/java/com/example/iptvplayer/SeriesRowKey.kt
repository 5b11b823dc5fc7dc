/*
 * Adapts a key function of index and show into the index-only key lambda that lazy lists take.
 */
package com.example.iptvplayer

internal class SeriesRowKey(private val key: (idx: kotlin.Int, item: com.example.iptvplayer.SeriesShow) -> kotlin.Any, private val items: List<com.example.iptvplayer.SeriesShow>) : (kotlin.Int) -> kotlin.Any? {
    override fun invoke(index: kotlin.Int): kotlin.Any = key(index, items[index])
}
