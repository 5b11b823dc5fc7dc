package com.example.iptvplayer

import androidx.compose.foundation.ScrollState

/** Scrolls the column to its end. */
internal suspend fun scrollToBottom(scroll: ScrollState) {
    // maxValue is read once. Content added after this call is not scrolled to.
    scroll.animateScrollTo(scroll.maxValue)
}
