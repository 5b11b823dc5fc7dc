/*
 * Renders the seller mode tile with a fixed subtitle; a click sets the shared sellerStep state to
 * "menu", and the code observing sellerStep decides what that step shows.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsSellerModeTile(private val sellerStep: MutableState<String?>) {
@Composable
@JvmName("SettingsSellerModeTile")
fun LazyGridItemScope.Content() {
    Tile(Icons.Outlined.Storefront, "Seller mode",
        "On · change PIN or turn off",
        onClick = { sellerStep.value = "menu" })
}
}
