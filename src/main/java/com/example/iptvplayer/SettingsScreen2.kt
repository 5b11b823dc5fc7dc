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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SettingsScreen2(
    private val vm: IptvViewModel,
    private val context: Context,
    private val isTvBox: Boolean,
    private val startFocus: FocusRequester,
    private val showSendToTv: MutableState<Boolean>,
    private val seller: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val sellerStep: MutableState<String>,
    private val showLocks: MutableState<Boolean>,
    private val pinFor: MutableState<String>,
    private val showNewPin: MutableState<Boolean>,
    private val hideFor: MutableState<ContentType?>,
    private val showAutoUpdate: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val version: String
) {
    /**
     * This is a ColumnScope extension so the grid can use weight().
     */
    @Composable
    fun ColumnScope.Content() {
        // Adaptive columns fit as many 200dp-wide cells as the width allows. For example, 960dp
        // minus 36dp of padding leaves 924dp, and (924 + 10) / (200 + 10) gives 4 columns.
        // weight(1f) gives the grid the height left over after the footer row.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(200.dp),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp, 6.dp, 20.dp, 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { SettingsItem1(vm, startFocus) }
            item { SettingsItem2(vm) }
            item { SettingsItem3(vm) }
            item { SettingsItem4(vm) }
            // The send-to-TV entry is left out when running on a TV box.
            if (!isTvBox) item { SettingsItem5(showSendToTv = showSendToTv) }
            // Reading seller.value during composition means toggling it recomposes the grid and
            // adds or removes both seller items together.
            if (seller.value) {
                item { SettingsItem6(showShare = showShare) }
                item { SettingsItem7(sellerStep = sellerStep) }
            }
            // The support entry appears only when activeSupport() returns non-null, and its pair
            // is split into name and number.
            vm.activeSupport()?.let { (name, num) -> item { SettingsSupportItem(name, num, context) } }
            item { SettingsItem9(vm, showLocks, pinFor) }
            item { SettingsItem10(vm, showNewPin, pinFor) }
            item { SettingsItem11(vm) }
            item { SettingsItem12(vm) }
            item { SettingsItem13(vm, hideFor, pinFor) }
            item { SettingsItem14(vm, hideFor, pinFor) }
            item { SettingsItem15(vm, hideFor, pinFor) }
            item { SettingsItem16(vm) }
            item { SettingsItem17(vm) }
            item { SettingsItem18(vm) }
            item { SettingsItem19(vm) }
            item { SettingsItem20(vm) }
            item { SettingsItem21(vm) }
            item { SettingsItem22(vm) }
            item { SettingsItem23(vm) }
            item { SettingsItem24(vm) }
            item { SettingsItem25(vm) }
            item { SettingsItem26(vm) }
            item { SettingsItem27(vm) }
            item { SettingsItem28(vm) }
            item { SettingsItem29(vm) }
            item { SettingsItem30(vm, showAutoUpdate) }
            item { SettingsItem31(vm) }
            item { SettingsItem32(vm) }
            item { SettingsItem33(showAbout) }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 24.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no active playlist, an empty string keeps the row's layout, and weight(1f)
            // pushes the version label to the right edge.
            Text(vm.active?.let { "Playlist: ${it.name} (${it.kind.label})" } ?: "", color = muted, fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text("StreamBox $version", color = paper, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
