/*
 * Opens a series in two steps: invoking it on a show that is not yet featured only features it,
 * and invoking it again while that show is featured opens its episodes screen.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableState

internal class SeriesOpenAction(private val show: com.example.iptvplayer.SeriesShow, private val vm: com.example.iptvplayer.IptvViewModel, private val featuredState: MutableState<kotlin.Any?>) : () -> kotlin.Unit {
    override fun invoke() {
        if (featuredState.value == show) {
            vm.open(Screen.Episodes(show))
        } else {
            featuredState.value = show
        }
    }
}
