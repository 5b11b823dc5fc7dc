/*
 * Robolectric UI tests run the app against a local stub panel. The PanelRule runs first, starting
 * the stub and resetting static state, before the compose rule launches MainActivity. Each test
 * logs in as an Xtream playlist in @Before and waits for a known title. It then drives the screen
 * with tap and type, and checks both the text on screen and the request paths the stub recorded.
 */
package com.example.iptvplayer

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// A TV-sized screen, so the whole rail and the settings grid fit.
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    /**
     * Rule order 0 makes the stub run, and the view-model factory reset happen, before the
     * activity of rule order 1 starts.
     */
    @get:Rule(order = 0) val panel = PanelRule()
    @get:Rule(order = 1) val rule = appRule()

    @Before fun login() {
        rule.addXtream(panel)
        rule.waitForText("Night Chase")
    }

    @After fun releasePlayer() = SharedPlayer.release()

    /**
     * This polls the stub's recorded requests for up to 15 seconds until one contains part. If
     * none does, waitUntil fails the test.
     */
    private fun requested(part: String) =
        rule.waitUntil(15_000) { panel.stub.requests().any { part in it } }

    @Test
    fun moviesShowPostersSortMenuAndDetails() {
        rule.tap("Movies")
        rule.waitForText("Office Goats")
        rule.onNodeWithText("Night Chase").assertExists()
        // The newest title is selected first; its plot only comes from get_vod_info.
        requested("action=get_vod_info")
        rule.waitForText("Two planners book the same venue.")
        rule.onNodeWithText("Director: D. Nair").assertExists()
        // The button showing the current sort opens a menu that lists every VodSort label.
        rule.tap("Recently added")
        rule.waitForText("A to Z")
        rule.onNodeWithText("Rating").assertExists()
        rule.tap("A to Z")
        // "Recently added" disappearing completely shows that the menu closed and the button now
        // reads A to Z.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Recently added")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("A to Z") and hasClickAction()).assertExists()
    }

    @Test
    fun seriesOpensEpisodesBySeason() {
        rule.tap("TV Series")
        rule.tap("Harbour Lights")
        requested("action=get_series_info")
        rule.waitForText("Season 1")
        rule.waitForText("Season 2")
        rule.waitForText("Low Tide", substring = true)
        rule.waitForText("Storm Warning", substring = true)
    }

    @Test
    fun catchUpListsArchiveChannelsAndPlaysAnEndedProgramme() {
        rule.tap("Catch Up")
        rule.waitForText("City News")
        // This channel is expected to be left out of the catch-up list, unlike City News.
        assertTrue(rule.onAllNodes(hasText("Business Today")).fetchSemanticsNodes().isEmpty())
        rule.tap("City News")
        requested("action=get_simple_data_table")
        rule.waitForText("Today")
        rule.tap("Yesterday")
        rule.tap("Morning Report")
        requested("/timeshift/")
    }

    @Test
    fun settingsTilesPinTimeFormatAndAccount() {
        rule.tap("Settings")
        rule.waitForText("Time format")
        rule.tap("Change PIN")
        rule.waitForText("Enter PIN")
        rule.type("PIN", "1234")
        rule.tap("OK")
        rule.waitForText("Wrong PIN")
        rule.onNodeWithText("Enter PIN").assertExists()
        rule.tap("Cancel")

        // The current format is read first, so the test passes whichever format the fresh install
        // starts with.
        val was24 = rule.onAllNodes(hasText("24-hour (20:03)")).fetchSemanticsNodes().isNotEmpty()
        rule.tap("Time format")
        rule.waitForText(if (was24) "12-hour (8:03 PM)" else "24-hour (20:03)")

        rule.tap("Account")
        rule.waitForText("Status")
        rule.waitForText("Active")
    }

    @Test
    fun changePlaylistEditOpensTheEditForm() {
        rule.tap("Settings")
        rule.tap("Change playlist")
        rule.waitUntil(15_000) {
            rule.onAllNodes(hasContentDescription("Edit ", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // The match is on a content description starting with "Edit ", and the first such button
        // is clicked.
        rule.onNodeWithContentDescription("Edit ", substring = true).performClick()
        rule.waitForText("Save changes")
    }

    @Test
    fun moviePlaysWithTheListAsQueueAndTheHeartFavourites() {
        rule.tap("Movies")
        rule.waitForText("Two planners book the same venue.")
        // The empty heart becomes a filled one, and the poster then also carries the Favorite
        // icon.
        rule.tap("♡")
        rule.waitForText("♥")
        rule.onNodeWithContentDescription("Favorite").assertExists()
        rule.tap("Night Chase")
        rule.waitUntil(5_000) { rule.vm.screen is Screen.Play }
        // The queue is the list as shown, newest first.
        val play = rule.vm.screen as Screen.Play
        assertEquals(listOf("The Wedding Plan", "Night Chase", "Café \"Zoë\"", "Iron Harbour", "Office Goats", "Skyline Drop"), play.list.map { it.name })
        // Night Chase is second in the queue, so playback starts at index 1.
        assertEquals(1, play.index)
    }

    @Test
    fun lockedMovieGroupAsksForThePin() {
        // The group is locked on the UI thread before the Movies screen is opened.
        rule.runOnUiThread { rule.vm.setGroupLocked("Comedy", true) }
        rule.tap("Movies")
        rule.tap("Comedy")
        rule.waitForText("Enter PIN to open Comedy")
        rule.type("PIN", "0000")
        rule.tap("OK")
        // Once PIN 0000 is accepted, the Comedy group is shown: Night Chase leaves the grid and
        // Office Goats stays.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Night Chase")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Office Goats").assertExists()
    }

    @Test
    fun episodesResumeLabelSeasonQueueAndBackToTheShow() {
        val base = "${panel.stub.baseUrl()}/series/demo/demo123"
        // 95,000 ms is 95 seconds, which is why the episode reads "Resume at 1:35".
        rule.vm.storage.savePosition("$base/30102.mp4", 95_000)
        rule.tap("TV Series")
        rule.tap("Harbour Lights")
        rule.waitForText("Resume at 1:35")
        rule.tap("Low Tide")
        rule.waitUntil(5_000) { rule.vm.screen is Screen.Play }
        // The queue holds the season's episodes in order, not just the one that was tapped.
        assertEquals(listOf("$base/30101.mp4", "$base/30102.mp4", "$base/30103.mp4"), (rule.vm.screen as Screen.Play).list.map { it.url })
        rule.back()
        rule.waitForText("Resume at", substring = true)
        // A new live format reloads the playlist with new links, so the library is replaced
        // meanwhile; back on TV Series, the show has focus.
        rule.runOnUiThread { rule.vm.changeLiveFormat("m3u8") }
        rule.waitUntil(10_000) { rule.vm.library.live.firstOrNull()?.url?.endsWith(".m3u8") == true }
        rule.back()
        val show = rule.onNode(hasText("Harbour Lights") and hasClickAction())
        // assertIsFocused throws until focus arrives, and runCatching turns it into a condition
        // that can be polled.
        rule.waitUntil(5_000) { runCatching { show.assertIsFocused() }.isSuccess }
    }

    @Test
    fun catchUpDaysStayInTheArchiveAndOnlyEndedProgrammesInItReplay() {
        rule.tap("Catch Up")
        rule.tap("City News")
        requested("action=get_simple_data_table")
        // day(ago) formats the local date from ago days back with the same US pattern as the day
        // tabs.
        fun day(ago: Int) = SimpleDateFormat("EEE, MMM d", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -ago) }.time)
        // City News keeps 3 days.
        rule.waitForText(day(3))
        // With a 3-day archive, the tab for day 3 exists and the tab for day 4 does not.
        assertTrue(rule.onAllNodes(hasText(day(4))).fetchSemanticsNodes().isEmpty())
        // The programme on the air plays the live channel.
        rule.tap("Live")
        rule.waitUntil(5_000) { rule.vm.screen is Screen.Play }
        assertTrue("/live/" in (rule.vm.screen as Screen.Play).channel.url)
        rule.back()
        // The oldest day starts with a programme that began before the archive window.
        rule.tap(day(3))
        rule.waitForIdle()
        // The first clickable with an en dash time range is the day's earliest programme. It began
        // before the archive window, so tapping it must not start playback.
        rule.onAllNodes(hasClickAction() and hasText(" – ", substring = true)).onFirst().performClick()
        rule.waitForIdle()
        assertTrue(rule.vm.screen !is Screen.Play)
    }
}
