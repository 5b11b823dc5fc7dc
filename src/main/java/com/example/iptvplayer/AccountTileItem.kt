package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * "Account" tile — shows the expiry date from the account info, if known, and takes the
 * initial focus.
 */
internal class AccountTileItem(
    private val vm: IptvViewModel,
    private val startFocus: FocusRequester,
) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val icon = Icons.Outlined.AccountCircle
        // The subtitle is null when the account or its expiresAt is null. startFocus must be
        // attached here before requestFocus is called on it.
        Tile(icon, "Account", vm.account?.expiresAt?.let { "Expires ${formatDate(it)}" }, Modifier.focusRequester(startFocus)) {
            vm.open(Screen.Account)
        }
    }
}
