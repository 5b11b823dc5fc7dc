/*
 * Renders the Movies section header with the movie count, for example Movies (12).
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MovieSectionItem(
    private val movies: List<Channel>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section("Movies (${movies.size})")
    }
}
