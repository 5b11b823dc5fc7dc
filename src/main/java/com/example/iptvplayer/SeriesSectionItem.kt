/*
 * Draws a section header that counts the series results, for example "TV Series (3)" for three
 * shows.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SeriesSectionItem(
    shows: List<SeriesShow>,
) {
    Section("TV Series (${shows.size})")
}
