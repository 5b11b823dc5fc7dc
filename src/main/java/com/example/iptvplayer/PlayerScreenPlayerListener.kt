/*
 * Mirrors ExoPlayer events into Compose state for the player screen: the playing flag, the current
 * tracks, the video resolution, and an error message that is cleared once playback is ready. When
 * a series item ends and is not the last in the list, it sets nextIn to 10. For example, with 5
 * items, this happens only for index 0 to 3.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

class PlayerScreenPlayerListener internal constructor(private val isPlaying: MutableState<Boolean>, private val list: List<Channel>, private val errorText: MutableState<String?>, private val channel: MutableState<Channel>, private val index: MutableIntState, private val nextIn: MutableState<Int>, private val resolution: MutableState<Pair<Int, Int>?>, private val tracks: MutableState<Tracks?>, private val isLive: Boolean) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) errorText.value = null
        // A series episode that just ended starts the countdown to the next one (unless it's the last one).
        if (state == Player.STATE_ENDED && channel.value.type == ContentType.SERIES && index.intValue < list.size - 1) nextIn.value = 10
    }

    /**
     * Sizes with a zero width or height, as reported before the video size is known, are skipped
     * so the last real resolution is kept.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) { if (videoSize.width > 0 && videoSize.height > 0) resolution.value = videoSize.width to videoSize.height }
    override fun onTracksChanged(t: Tracks) { tracks.value = t }
    override fun onPlayerError(error: PlaybackException) {
        // While SharedPlayer.reconnecting is above zero, errors are ignored, so no message appears
        // during a reconnect that is being counted.
        if (SharedPlayer.reconnecting.intValue > 0) return
        // The hint depends on whether zapping is possible. With two or more items on a live stream
        // it suggests Up or Down, matching the key handler, which changes channel on the D-pad
        // only when live. Otherwise it suggests Back.
        errorText.value = "This stream did not play (${error.errorCodeName})." + if (list.size > 1 && isLive) " Press Up or Down for another channel." else " Press Back to return."
    }
}
