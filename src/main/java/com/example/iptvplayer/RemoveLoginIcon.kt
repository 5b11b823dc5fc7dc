/*
 * Draws an outlined close icon whose accessibility description names the login it removes, taken
 * from the wrapped SharedLogin.
 */
package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class RemoveLoginIcon(private val login: SharedLogin) {
    @Composable
    fun RemoveLoginIcon() {
        Icon(Icons.Outlined.Close, "Remove ${login.name}")
    }
}
