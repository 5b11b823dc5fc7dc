/*
 * Renders a prompt row that offers a copied setup code. A text column shows the shared login's
 * name, and a button applies that login to the login form. Clicking the button passes the form
 * states, the view model and the shared login to useShare, then clears the copied state.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ShareLoginRow(
    internal val kind: MutableState<PlaylistKind>,
    internal val name: MutableState<String>,
    internal val url: MutableState<String>,
    internal val user: MutableState<String>,
    internal val pass: MutableState<String>,
    internal val vm: IptvViewModel,
    internal val c: SharedLogin,
    internal val fromShare: MutableState<SharedLogin?>,
    internal val copied: MutableState<SharedLogin?>,
) {

    @Composable
    fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the text column take the width the button leaves, which keeps the
            // button at the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    "Use the setup code you copied?",
                    color = paper,
                    fontWeight = FontWeight.SemiBold,
                )
                // Falls back to the user name when the shared login has no display name
                Text(
                    if (c.name.isBlank()) c.user else c.name,
                    color = muted,
                    fontSize = 12.sp,
                )
            }
            // useShare receives c directly, so clearing copied afterwards does not change the
            // values it applies.
            Button(
                onClick = {
                    useShare(vm, kind, name, url, user, pass, fromShare, c)
                    copied.value = null
                },
                modifier = Modifier.tvFocusable(RoundedCornerShape(50), 1.05f),
            ) {
                Text("Use it")
            }
        }
    }
}
