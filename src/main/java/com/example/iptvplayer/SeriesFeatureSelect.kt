/*
 * A function object that makes the given show the featured item when invoked.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableState

internal class SeriesFeatureSelect(private val show: com.example.iptvplayer.SeriesShow, private val featuredState: MutableState<kotlin.Any?>) : () -> kotlin.Unit {
    override fun invoke() {
        featuredState.value = show
    }
}
