package com.example.iptvplayer

/** Orden por inicio del programa. */
class CatchupStartComparator : Comparator<EpgEntry> {
    /**
     * Entries with equal start compare as zero, so a stable sort keeps their incoming order.
     */
    override fun compare(a: EpgEntry, b: EpgEntry): Int = compareValues(a.start, b.start)
}
