/*
 * Draws the home screen's resume row as a LazyRow of poster cards for the Channel and SeriesShow
 * entries of resume, with its scroll state fetched from vm under the key "home:resume". The cards
 * share one selection through featured. onSelect features a card, and onOpen either plays a
 * Channel or opens the Episodes screen for a SeriesShow. Only the card at index 0 gets mod, and
 * each card is also marked through homeScreenMark with returnId and returnFocus.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

internal class ResumeRowItem(
    private val vm: IptvViewModel,
    private val resume: State<List<Any?>>,
    private val featured: MutableState<Any?>,
    private val mod: Modifier,
    private val returnId: String?,
    private val returnFocus: FocusRequester,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val state = vm.listState("home:resume")
        // Keyed only on resume, featured, vm and mod, so returnId and returnFocus are read from
        // whichever instance built this lambda first.
        val content: LazyListScope.() -> Unit = remember(resume, featured, vm, mod) {
            {
                // Indexes and items come from one read of resume, so the index-0 check always
                // matches the list being drawn.
                val snapshot = resume.value
                // An entry that is neither Channel nor SeriesShow still holds an index but draws
                // nothing, so if it sits at index 0 no card gets mod.
                itemsIndexed(snapshot) { index, m ->
                    // The first click on a card only features it; a click on the featured card opens it.
                    when (m) {
                        is Channel -> PosterCard(
                            title = m.name, logo = m.logo, rating = m.rating,
                            selected = featured.value == m, favorite = vm.isFavorite(m.id),
                            modifier = (if (index == 0) mod else Modifier).then(homeScreenMark(returnId, returnFocus, m)),
                            onSelect = remember(featured, m) { { featured.value = m } },
                            onOpen = remember(featured, m, vm) { {
                                // No queue is passed here, unlike PlayOrSelectChannelAction, which
                                // hands latestMovies to play.
                                if (featured.value == m) vm.play(m)
                                else featured.value = m
                            } }
                        )
                        is SeriesShow -> PosterCard(
                            title = m.name, logo = m.logo, rating = m.rating,
                            selected = featured.value == m, favorite = vm.isFavorite(m.id),
                            modifier = (if (index == 0) mod else Modifier).then(homeScreenMark(returnId, returnFocus, m)),
                            onSelect = remember(featured, m) { { featured.value = m } },
                            onOpen = remember(featured, m, vm) { {
                                // For a series, the second click opens its episodes instead of
                                // playing.
                                if (featured.value == m) vm.open(Screen.Episodes(m))
                                else featured.value = m
                            } }
                        )
                        else -> {}
                    }
                }
            }
        }
        LazyRow(
            state = state,
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}
