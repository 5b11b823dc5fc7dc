package com.example.iptvplayer

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    @get:Rule(order = 0) val panel = PanelRule()
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun freshInstallAsksForAPlaylist() {
        rule.onNodeWithText("Add your playlist").assertExists()
    }

    @Test
    fun addM3uLinkShowsTheLibraryAndCachesIt() {
        rule.addM3u(panel)
        assertTrue(panel.stub.requests().any { it.startsWith("/get.php") })
        rule.waitUntil(5_000) { rule.activity.cacheDir.listFiles().orEmpty().any { it.name.startsWith("library_") } }
    }

    @Test
    fun emptyLinkAddsNothing() {
        rule.click("Add playlist")
        rule.waitForText("Enter the link or server address first.")
    }

    @Test
    fun wrongXtreamPasswordShowsTheLoginError() {
        rule.addXtream(panel, pass = "wrong")
        rule.waitForText("Login failed", substring = true)
    }

    @Test
    fun xtreamLoginLoadsChannelsMoviesAndSeries() {
        rule.addXtream(panel)
        rule.waitForText("Night Chase")
        assertTrue(panel.stub.requests().any { "action=get_vod_streams" in it })
        assertTrue(panel.stub.requests().any { "action=get_series" in it })
    }
}
