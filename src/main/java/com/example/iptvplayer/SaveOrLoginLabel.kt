package com.example.iptvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label depends only on whether editing is null, not on its contents.
 */
internal class SaveOrLoginLabel(internal val editing: Playlist?) {

    // Label of the confirm button: editing an existing playlist or logging in with a new one
    @Composable
    fun RowScope.invoke() {
        Text(if (editing != null) "Save changes" else "Log in")
    }
}
