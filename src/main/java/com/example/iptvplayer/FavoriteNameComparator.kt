package com.example.iptvplayer

/** Orden por nombre en minúsculas. */
class FavoriteNameComparator : Comparator<Channel> {
    /**
     * lowercase() ignores the device locale, and names differing only in case compare equal.
     */
    override fun compare(a: Channel, b: Channel): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
