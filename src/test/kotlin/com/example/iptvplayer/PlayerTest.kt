/*
 * Exercises the built-in player through the app's UI under Robolectric: playing movies and
 * channels, zapping, resume positions, reconnecting to and giving up on a dead stream, remote
 * keys, settings that reach the PlayerView, moving to the next episode, picture-in-picture,
 * auto-start and HLS links. Playback is mostly judged from the paths the stub logs and from the
 * player that SharedPlayer.get returns. Because the player runs on its own thread, advanceUntil
 * alternates idling the main looper with short real sleeps while it polls a condition. Each test
 * logs in through start() first, and the shared player is released after every test.
 */
package com.example.iptvplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule(order = 0) val panel = PanelRule()
    @get:Rule(order = 1) val rule = appRule()

    /**
     * The full stream link of movie 1001 on the stub; saved positions are stored and read under
     * this string, so it must equal the link the app plays.
     */
    private val movieUrl get() = "${panel.stub.baseUrl()}/movie/demo/demo123/1001.mkv"

    @After fun releasePlayer() = SharedPlayer.release()

    /** Lets the player's thread and the main looper run until [done]. */
    private fun advanceUntil(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        while (!done()) {
            check(left > 0) { "timed out" }
            // Each pass idles the main looper for 100 ms of virtual time and sleeps 10 ms of real
            // time so the player thread can post back; only virtual time counts against the
            // budget, so the default 10000 allows 100 passes before it fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10); left -= 100
        }
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun start() { rule.addXtream(panel); rule.waitForText("Night Chase") }

    /**
     * The first click features the movie on Home and the second plays it; waiting for the name in
     * between lets the first click settle.
     */
    private fun playMovie() {
        rule.click("Night Chase")
        rule.waitForText("Night Chase")
        rule.click("Night Chase")
    }

    /**
     * In Live TV the first click previews the channel, which adds a second City News node, and the
     * second click opens the player.
     */
    private fun playCityNews() {
        rule.click("Live TV")
        rule.waitForText("City News")
        rule.click("City News")
        rule.waitUntil(5_000) { count("City News") >= 2 } // preview name
        rule.click("City News")
    }

    @Test
    fun movieFromHomePlaysInTheBuiltInPlayerAndBackReturnsHome() {
        start()
        playMovie()
        rule.waitForText("0:00")
        advanceUntil { panel.stub.requests().any { it.startsWith("/movie/demo/demo123/1001.mkv") } }
        val inPlayer = count("Night Chase")
        rule.back()
        rule.waitUntil(5_000) { count("0:00") == 0 }
        // The player shows its own title node; after Back the name must still be on Home, but in
        // fewer places than during playback.
        assertTrue(count("Night Chase") in 1 until inPlayer)
    }

    @Test
    fun channelDownZapsToTheNextChannel() {
        start()
        playCityNews()
        rule.waitUntil(5_000) { count("City News") >= 3 } // player title over the hidden list
        // Clearing the log means the check below can only pass on a request made after the key
        // press.
        panel.stub.clearRequests()
        rule.onRoot().performKeyInput { pressKey(Key.ChannelDown) }
        // Any live request other than channel 101 passes, so the check holds whichever neighbour
        // the zap picks.
        advanceUntil { panel.stub.requests().any { it.startsWith("/live/") && "/101." !in it } }
        panel.stub.clearRequests()
        // D-pad down while playing must zap as well, checked the same way.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        advanceUntil { panel.stub.requests().any { it.startsWith("/live/") && "/101." !in it } }
    }

    @Test
    fun movieStartsAtItsSavedPositionAndLeavingSavesIt() {
        start()
        // Stores a resume point of 95 s, which the position readout shows as 1:35.
        rule.vm.storage.savePosition(movieUrl, 95_000)
        playMovie()
        rule.waitForText("1:35")
        rule.vm.storage.savePosition(movieUrl, 0) // only leaving the player may write it back
        rule.back()
        rule.waitUntil(5_000) { count("1:35") == 0 }
        val saved = rule.vm.storage.position(movieUrl)
        // Any positive value shows that leaving the player wrote its position over the 0 stored
        // above.
        assertTrue("saved $saved", saved > 0)
    }

    @Test
    fun externalPlayerWithoutAnAppFallsBackToTheBuiltInPlayer() {
        // With checkActivities on, Robolectric refuses to start activities that nothing resolves,
        // so the external-player intent fails as it would with no player app installed.
        shadowOf(rule.activity.application).checkActivities(true)
        start()
        rule.runOnUiThread { rule.vm.changeExternalPlayer(true) }
        playMovie()
        rule.waitForText("No external video player is installed, so the built-in player is used.")
        rule.waitForText("0:00")
    }

    @Test
    fun unreachableStreamShowsReconnecting() {
        start()
        panel.stub.stop()
        // The give-up counter is read before playing, so the check below counts only this test's
        // give-up.
        val gaveUp = SharedPlayer.gaveUp.intValue
        try {
            playMovie()
            rule.waitForText("0:00")
            advanceUntil(20_000) { count("Reconnecting… (try 1)") > 0 }
            // After SharedPlayer's tries it gives up with a message.
            advanceUntil(30_000) { rule.onAllNodes(hasText("This stream did not play", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(gaveUp + 1, SharedPlayer.gaveUp.intValue)
        } finally {
            // Whatever the outcome, a new stub with the default data replaces the stopped one on
            // the panel rule.
            panel.stub = com.example.iptvplayer.stubs.PanelStub.start(0, com.example.iptvplayer.stubs.PanelStub.defaultDataFile())
        }
    }


    private fun key(k: Key) = rule.onRoot().performKeyInput { pressKey(k) }
    private val player get() = SharedPlayer.get(rule.activity)

    @Test
    fun playPauseKeyAndEnterShowsControlsThatHide() {
        start()
        playMovie()
        rule.waitForText("0:00")
        key(Key.MediaPlayPause)
        assertFalse(player.playWhenReady)
        key(Key.MediaPlayPause)
        // The play/pause key toggles playWhenReady directly, so two presses bring it back to true.
        assertTrue(player.playWhenReady)
        key(Key.Enter)
        // The button reads Pause once the stub's stream is ready, Play before that.
        val playPause = hasContentDescription("Play") or hasContentDescription("Pause")
        rule.onNode(playPause).assertExists()
        // The test clock stands still, so advancing it 6 s is what lets the controls hide; without
        // it they would stay up.
        rule.mainClock.advanceTimeBy(6_000)
        rule.waitUntil(5_000) { rule.onAllNodes(playPause).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun dpadRightAndFastForwardSeekAMovie() {
        start()
        playMovie()
        rule.waitForText("0:00")
        advanceUntil { player.duration > 0 } // the stub's 3 min TS is prepared
        val d = player.duration
        val at = player.currentPosition
        key(Key.DirectionRight)
        // Right seeks 10 s ahead; the 1.5 s tolerance covers playback moving on between reads, so
        // from 2000 ms the position must land between 10500 and 13500.
        assertEquals(at + 10_000.0, player.currentPosition.toDouble(), 1_500.0)
        val mid = player.currentPosition
        key(Key.MediaFastForward)
        // Fast-forward jumps 30 s but stops at the duration: at 170 s in a 180 s stream the
        // expected position is 180 s.
        assertEquals(minOf(mid + 30_000, d).toDouble(), player.currentPosition.toDouble(), 1_500.0)
    }

    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    @Test
    fun favoriteButtonMarksThePlayedChannel() {
        start()
        playCityNews()
        rule.waitUntil(5_000) { count("City News") >= 3 }
        key(Key.Enter)
        rule.onNodeWithContentDescription("Favorite").performClick()
        // Favourites are kept as kind:id strings, and the played channel 101 must be the only one.
        rule.waitUntil(5_000) { rule.vm.favorites == setOf("live:101") }
    }

    @Test
    fun pictureSizeAndSubtitleSettingsReachThePlayerView() {
        start()
        // Settings change before playback so the PlayerView is built with them: fit mode 1, the
        // next subtitle style and a toggled quality choice.
        rule.runOnUiThread { rule.vm.changeVideoFit(1); rule.vm.cycleSubStyle(); rule.vm.toggleBestQuality() }
        playMovie()
        rule.waitForText("0:00")
        // The PlayerView is hosted inside the Compose UI, so it is found by walking the window's
        // view tree.
        val view = findView(rule.activity.window.decorView) { it is PlayerView } as PlayerView
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        // SubtitleView keeps its caption style in a private field, read here through reflection.
        val style = SubtitleView::class.java.getDeclaredField("style").apply { isAccessible = true }.get(view.subtitleView) as CaptionStyleCompat
        assertEquals(android.graphics.Color.YELLOW, style.foregroundColor)
        assertFalse(player.trackSelectionParameters.forceHighestSupportedBitrate)
    }

    /**
     * Returns the first view for which match holds, checking a parent before its children, or null
     * when none matches.
     */
    private fun findView(v: View, match: (View) -> Boolean): View? =
        if (match(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findView(g.getChildAt(it), match) } }

    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    @Test
    fun endedEpisodeCountsDownToTheNextOne() {
        start()
        rule.tap("TV Series"); rule.waitForIdle(); rule.tap("Harbour Lights"); rule.waitForIdle(); rule.tap("Pilot")
        rule.waitUntil(15_000) { panel.stub.requests().any { it.startsWith("/series/demo/demo123/30101.") } }
        // The stub's episode lasts 3 min, so its end is delivered to the player's listeners as
        // ExoPlayer would deliver it.
        @Suppress("UNCHECKED_CAST")
        val listeners = player.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(player) as ListenerSet<Player.Listener>
        rule.runOnUiThread { listeners.sendEvent(Player.EVENT_PLAYBACK_STATE_CHANGED) { it.onPlaybackStateChanged(Player.STATE_ENDED) } }
        rule.waitForText("Next episode in 10 s")
        // Each poll moves the test clock on by 1 s, so the 10 s countdown can run out and request
        // episode 30102.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(1_000); panel.stub.requests().any { it.startsWith("/series/demo/demo123/30102.") } }
    }

    @Test
    fun leavingTheAppWhilePlayingEntersPictureInPicture() {
        start()
        playMovie()
        rule.waitForText("0:00")
        // callActivityOnUserLeaving runs the activity's user-leave hook, which must enter
        // picture-in-picture; Robolectric does not call back, so the mode change is delivered by
        // hand before the view model flag is checked.
        rule.activityRule.scenario.onActivity { a ->
            InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(a)
            assertTrue(a.isInPictureInPictureMode)
            a.onPictureInPictureModeChanged(true, a.resources.configuration) // the system's answer
        }
        assertTrue(rule.vm.inPip)
    }

    @Test
    fun autoStartPlaysTheLastLiveChannelOnTheNextStart() {
        start()
        rule.runOnUiThread { rule.vm.toggleAutoStart() }
        playCityNews()
        rule.waitUntil(5_000) { count("City News") >= 3 }
        rule.back(); rule.back()
        // A new MainActivity launch acts as the next app start; its view model is polled until its
        // screen is Play for channel 101.
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            var shown: Screen? = null
            rule.waitUntil(30_000) {
                sc.onActivity { shown = ViewModelProvider(it)[IptvViewModel::class.java].screen }
                (shown as? Screen.Play)?.channel?.id == "live:101"
            }
        }
    }

    @Test
    fun hlsLiveFormatRequestsM3u8AndEndsInTheErrorPath() {
        start()
        // The test expects the reconnect message later, so the request for the .m3u8 link ends in
        // the error path.
        rule.runOnUiThread { rule.vm.changeLiveFormat("m3u8") }
        // The playlist reloads in the background with the new stream links.
        rule.waitUntil(10_000) { rule.vm.library.live.firstOrNull()?.url?.endsWith(".m3u8") == true }
        playCityNews()
        advanceUntil { panel.stub.requests().any { it.startsWith("/live/demo/demo123/101.m3u8") } }
        advanceUntil(20_000) { count("Reconnecting… (try 1)") > 0 }
    }
}
