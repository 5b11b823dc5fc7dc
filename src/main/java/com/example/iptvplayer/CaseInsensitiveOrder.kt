package com.example.iptvplayer

/** A reusable, case-insensitive [String] ordering. */
private object CaseInsensitiveOrder : Comparator<String> {
    /**
     * Strings that differ only in case compare equal, so a stable sort keeps their input order.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(), b.lowercase())
}
