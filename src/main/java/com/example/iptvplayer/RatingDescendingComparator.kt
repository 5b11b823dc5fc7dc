/*
 * Orders items from highest to lowest rating.
 */
package com.example.iptvplayer

import java.util.Comparator

private class RatingDescendingComparator<T>(private val rating: (T) -> Double?) : Comparator<T> {
    /**
     * A missing rating counts as 0.0, so unrated items rank alongside items rated 0.0; b is
     * compared with a so that higher ratings come first.
     */
    override fun compare(a: T, b: T): Int =
        (rating(b) ?: 0.0).compareTo(rating(a) ?: 0.0)
}
