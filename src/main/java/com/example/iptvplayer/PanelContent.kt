package com.example.iptvplayer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

/**
 * Channel panel content: search field, empty-state hint and the lazy channel list.
 */
internal class PanelContent(
    private val vm: IptvViewModel,
    private val channels: List<Channel>,
    private val channelList: LazyListState,
    private val playingFocus: FocusRequester
) : (ColumnScope, Composer, Int) -> Unit {
    /**
     * When the caller's change flags mark nothing as changed and the composer is skipping, the
     * whole panel is skipped and the previous output stays on screen.
     */
    override fun invoke(
        panel: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1248652402,
                    changed, -1,
                    "com.example.iptvplayer.LiveScreen.<anonymous>.<anonymous>.<anonymous> (LiveScreen.kt:149)"
                )
            }

            val vm = vm
            val play = vm.query
            composer.startReplaceGroup(391844921)
            val invalid = composer.changedInstance(vm)
            var onQuery = composer.rememberedValue()
            // The search callback is rebuilt only when the view model instance changes or nothing
            // is cached yet, so PanelSearch gets the same lambda across recompositions.
            if (invalid || onQuery === Composer.Empty) {
                onQuery = { it: String ->
                    vm.query = it
                }
                composer.updateRememberedValue(onQuery)
            }
            composer.endReplaceGroup()
            PanelSearch(
                play, "Search channels", false, null, onQuery as (String) -> Unit,
                composer, 48, 12
            )

            Spacer(Modifier.height(8.dp), composer, 6)

            // The empty hint has its own replaceable group, so showing or hiding it does not shift
            // the slots of the list composed after it.
            composer.startReplaceGroup(391847924)
            if (this@PanelContent.channels.isEmpty()) {
                val group = vm.selectedGroup
                // Only the favorites and recent group keys get their own hint. Any other group,
                // including null, falls through to the generic message.
                val emptyText = if (group == "\u0000favorites") "No favorite channels yet. Preview a channel and press the heart." else if (group == "\u0000recent") "Channels you watch appear here." else "No channels match."
                val group1 = muted
                Text(
                    emptyText, Modifier.padding(16.dp), group1, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, composer, 432, 0, 131064
                )
            }
            composer.endReplaceGroup()

            val group4 = Modifier.fillMaxSize()
            composer.startReplaceGroup(391864843)
            // The list content is rebuilt when the channel list instance or the view model
            // changes. Otherwise LazyColumn receives the cached lambda.
            val invalid5 = composer.changedInstance(channels).or(
                composer.changedInstance(vm)
            )
            val list = this@PanelContent.channels
            var lazyContent = composer.rememberedValue()
            if (invalid5 || lazyContent === Composer.Empty) {
                lazyContent = object : (LazyListScope) -> Unit {
                    override fun invoke(lazyColumn: LazyListScope) {
                        val items = list.size
                        // itemsIndexed without a content type
                        val contentType = object : (Int) -> Any? {
                            override fun invoke(index: Int): Any? {
                                return null
                            }
                        }
                        val itemContent = composableLambdaInstance(
                            -1091073711, true
                        ) { items2: LazyItemScope, index: Int, composer: Composer, changed: Int ->
                            sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
                            // Change bits for the item scope and the index are computed only where
                            // the caller left them unset.
                            var dirty = if ((changed and 0x6) == 0) {
                                changed or (if (composer.changed(
                                        items2
                                    )
                                ) 0x4 else 0x2)
                            } else {
                                changed
                            }
                            if ((changed and 0x30) == 0) {
                                dirty = dirty or (if (composer.changed(
                                        index
                                    )
                                ) 0x20 else 0x10)
                            }
                            // A row is skipped only when neither its scope nor its index changed
                            // and the composer allows skipping.
                            if ((dirty and 0x93) == 0x92 && composer.skipping) {
                                composer.skipToGroupEnd()
                            } else {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                        -1091073711, dirty, -1,
                                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)"
                                    )
                                }
                                val channel = list[index]
                                composer.startReplaceGroup(-353777677)
                                // Row numbers are one-based, so index 0 is shown as 1.
                                val number = index + 1
                                val selected = channel.id == vm.previewChannelId
                                val isFavorite = vm.isFavorite(channel.id)
                                var modifier: Modifier = Modifier
                                // Only the previewed row carries playingFocus. The requester is
                                // attached only while that row is composed, so an off-screen or
                                // missing row cannot receive focus.
                                if (channel.id == vm.previewChannelId) {
                                    modifier = Modifier.focusRequester(playingFocus)
                                }
                                composer.startReplaceGroup(-842690317)
                                // The click handler is rebuilt when the view model, the list or
                                // this channel changes, so it never writes a stale channel id.
                                val invalid = composer.changedInstance(vm)
                                    .or(
                                        composer.changedInstance(
                                            this@PanelContent.channels
                                        )
                                    )
                                    .or(
                                        composer.changed(channel)
                                    )
                                var onClick = composer.rememberedValue()
                                if (invalid || onClick === Composer.Empty) {
                                    onClick = object : () -> Unit {
                                        override fun invoke() {
                                            vm.previewChannelId = channel.id
                                        }
                                    }
                                    composer.updateRememberedValue(onClick)
                                }
                                composer.endReplaceGroup()
                                ChannelRow(
                                    number, channel, selected, isFavorite, modifier,
                                    onClick as () -> Unit, composer, 0, 0
                                )
                                composer.endReplaceGroup()
                                if (isTraceInProgress()) {
                                    traceEventEnd()
                                }
                            }
                        }
                        // No key is passed, so rows are identified by position. Reordering the
                        // list reuses row state by index, not by channel.
                        lazyColumn.items(items, null, contentType, itemContent)
                    }
                }
                composer.updateRememberedValue(lazyContent)
            }
            composer.endReplaceGroup()
            LazyColumn(
                group4, channelList, null, false, null, null, null, false,
                lazyContent as (LazyListScope) -> Unit, composer, 6, 252
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
