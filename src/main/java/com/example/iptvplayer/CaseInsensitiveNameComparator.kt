/*
 * Compares items by the string the caller's function extracts from each one.
 */
package com.example.iptvplayer

import java.util.Comparator

/** Sorts by name, ignoring case. */
private class CaseInsensitiveNameComparator<T>(private val name: (T) -> String) : Comparator<T> {
    /**
     * Both names are lowercased before comparing, so "News" and "news" compare as equal and return
     * 0.
     */
    override fun compare(a: T, b: T): Int =
        name(a).lowercase().compareTo(name(b).lowercase())
}
