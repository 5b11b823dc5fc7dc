package com.example.iptvplayer

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule(order = 0) val panel = PanelRule()
    @get:Rule(order = 1) val rule = appRule()

    private val movieUrl get() = "${panel.stub.baseUrl()}/movie/demo/demo123/1001.mkv"
    private val vm get() = ViewModelProvider(rule.activity)[IptvViewModel::class.java]

    @After fun releasePlayer() = SharedPlayer.release()

    /** Lets the player's thread and the main looper run until [done]. */
    private fun advanceUntil(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        while (!done()) {
            check(left > 0) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10); left -= 100
        }
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun start() { rule.addXtream(panel); rule.waitForText("Night Chase") }

    private fun playMovie() {
        rule.click("Night Chase")
        rule.waitForText("Night Chase")
        rule.click("Night Chase")
    }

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
        back()
        rule.waitUntil(5_000) { count("0:00") == 0 }
        assertTrue(count("Night Chase") in 1 until inPlayer)
    }

    @Test
    fun channelDownZapsToTheNextChannel() {
        start()
        playCityNews()
        rule.waitUntil(5_000) { count("City News") >= 3 } // player title over the hidden list
        panel.stub.clearRequests()
        rule.onRoot().performKeyInput { pressKey(Key.ChannelDown) }
        advanceUntil { panel.stub.requests().any { it.startsWith("/live/") && "/101." !in it } }
        panel.stub.clearRequests()
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        advanceUntil { panel.stub.requests().any { it.startsWith("/live/") && "/101." !in it } }
    }

    @Test
    fun movieStartsAtItsSavedPositionAndLeavingSavesIt() {
        start()
        vm.storage.savePosition(movieUrl, 95_000)
        playMovie()
        rule.waitForText("1:35")
        vm.storage.savePosition(movieUrl, 0) // only leaving the player may write it back
        back()
        rule.waitUntil(5_000) { count("1:35") == 0 }
        val saved = vm.storage.position(movieUrl)
        assertTrue("saved $saved", saved > 0)
    }

    @Test
    fun externalPlayerWithoutAnAppFallsBackToTheBuiltInPlayer() {
        shadowOf(rule.activity.application).checkActivities(true)
        start()
        rule.runOnUiThread { vm.changeExternalPlayer(true) }
        playMovie()
        rule.waitForText("No external video player is installed, so the built-in player is used.")
        rule.waitForText("0:00")
    }

    @Test
    fun unreachableStreamShowsReconnecting() {
        start()
        panel.stub.stop()
        try {
            playMovie()
            rule.waitForText("0:00")
            advanceUntil(20_000) { count("Reconnecting… (try 1)") > 0 }
        } finally {
            panel.stub = com.example.iptvplayer.stubs.PanelStub.start(0, com.example.iptvplayer.stubs.PanelStub.defaultDataFile())
        }
    }
}
