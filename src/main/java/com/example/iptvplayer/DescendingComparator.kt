/*
 * Orders items from largest to smallest key, reading each key through the selector.
 */
package com.example.iptvplayer

import java.util.Comparator

private class DescendingComparator<T>(private val selector: (T) -> Comparable<*>?) : Comparator<T> {
    /**
     * The arguments are swapped to reverse the order; compareValues ranks null lowest, so items
     * with a null key come last.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(selector(b), selector(a))
}
