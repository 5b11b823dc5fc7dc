package com.example.iptvplayer

/** Case-insensitive sort on the name returned by [selector]. */
private class NameSortComparator<T>(private val selector: (T) -> String) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // lowercase() ignores the device locale, so the order is the same everywhere.
        val na = selector(a).lowercase()
        val nb = selector(b).lowercase()
        return compareValues(na, nb)
    }
}
