/*
 * Builds the settings screen as a scrolling grid of setting tiles above a footer row that shows
 * the active playlist and the app version. The class keeps the view model and several MutableState
 * flags owned by its creator, and hands them to the tiles so that a tap can change a flag the
 * owner reads elsewhere. Content has a ColumnScope receiver, so it must be called inside a Column,
 * where weight lets the grid fill the height left over by the footer. Which tiles appear depends
 * on isTvBox, seller.value and vm.activeSupport().
 */
package com.example.iptvplayer

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every MutableState here is read and written by both this screen and its creator, so changing a
 * value in one place is seen in the other; pinFor is passed to the parental-control, PIN and hide
 * tiles alike.
 */
internal class SettingsContent(
    private val vm: IptvViewModel,
    private val context: Context,
    private val isTvBox: Boolean,
    private val startFocus: FocusRequester,
    private val showSendToTv: MutableState<Boolean>,
    private val seller: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val sellerStep: MutableState<String?>,
    private val showLocks: MutableState<Boolean>,
    private val pinFor: MutableState<String?>,
    private val showNewPin: MutableState<Boolean>,
    private val hideFor: MutableState<ContentType?>,
    private val showAutoUpdate: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val version: String
) {
    @Composable
    fun ColumnScope.Content() {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(200.dp),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp, 6.dp, 20.dp, 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { AccountTileItem(vm, startFocus).invoke(this) }
            item { ChangePlaylistItem(vm).invoke(this) }
            item { with(SettingsAddPlaylistTile(vm)) { Content() } }
            item { with(SettingsReloadTile(vm)) { Content() } }
            // The lambda passes the negated current value, so each tap flips between name order
            // and the other order.
            item { Tile(Icons.Filled.Sort, "Sort playlists", az(vm.sortByName)) { vm.changeSortOrder(!vm.sortByName) } }
            // The send-to-TV tile is left out when the device is itself a TV box.
            if (!isTvBox) item { with(SettingsSendToTvTile(showSendToTv = showSendToTv)) { Content() } }
            // seller.value is read during composition, so changing it recomposes the grid and adds
            // or removes both seller tiles together.
            if (seller.value) {
                item { with(SettingsShareTile(showShare = showShare)) { Content() } }
                item { with(SettingsSellerModeTile(sellerStep = sellerStep)) { Content() } }
            }
            // The support tile is added only when activeSupport() returns non-null, and its result
            // is destructured into a name and a number.
            vm.activeSupport()?.let { (name, num) -> item { with(SettingsSupportTile(name, num, context)) { Content() } } }
            item { with(SettingsParentalControlTile(vm, showLocks, pinFor)) { Content() } }
            item { PinTileItem(vm, showNewPin, pinFor).invoke(this) }
            item { TimeFormatTileItem(vm).invoke(this) }
            item { LayoutSizeTileItem(vm).invoke(this) }
            item { HideLiveTileItem(vm, hideFor, pinFor).invoke(this) }
            item { HideMovieTileItem(vm, hideFor, pinFor).invoke(this) }
            item { HideSeriesTileItem(vm, hideFor, pinFor).invoke(this) }
            item { LiveFormatTileItem(vm).invoke(this) }
            item { ClearLiveHistoryItem(vm).invoke(this) }
            item { ClearMovieHistoryItem(vm).invoke(this) }
            item { ClearSeriesHistoryItem(vm).invoke(this) }
            item { PictureSizeItem(vm).invoke(this) }
            item { LiveCategoryOrderItem(vm).invoke(this) }
            item { LiveChannelOrderItem(vm).invoke(this) }
            item { MovieCategoryOrderItem(vm).invoke(this) }
            item { with(SettingsSeriesCategoryOrderTile(vm)) { Content() } }
            item { with(SettingsFavoriteOrderTile(vm)) { Content() } }
            item { with(SettingsSubtitleSizeTile(vm)) { Content() } }
            item { with(SettingsSubtitleStyleTile(vm)) { Content() } }
            item { with(SettingsPipTile(vm)) { Content() } }
            item { with(SettingsAutoStartTile(vm)) { Content() } }
            item { with(SettingsAutoUpdateTile(vm, showAutoUpdate)) { Content() } }
            item { with(SettingsVideoQualityTile(vm)) { Content() } }
            item { with(SettingsPlayerTile(vm)) { Content() } }
            item { with(SettingsAboutTile(showAbout)) { Content() } }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 24.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When no playlist is active the label is empty; weight(1f) gives this text the spare
            // width, pushing the version text to the right end.
            Text(vm.active?.let { "Playlist: ${it.name} (${it.kind.label})" } ?: "", color = muted, fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text("StreamBox $version", color = paper, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
