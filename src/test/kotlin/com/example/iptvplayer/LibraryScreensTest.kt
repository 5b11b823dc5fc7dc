package com.example.iptvplayer

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A TV-sized screen, so the whole rail and the settings grid fit.
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    @get:Rule(order = 0) val panel = PanelRule()
    @get:Rule(order = 1) val rule = appRule()

    @Before fun login() {
        rule.addXtream(panel)
        rule.waitForText("Night Chase")
    }

    /** Clicks the first clickable node showing text (the side rail comes first in the tree). */
    private fun tap(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    private fun requested(part: String) =
        rule.waitUntil(15_000) { panel.stub.requests().any { part in it } }

    @Test
    fun moviesShowPostersSortMenuAndDetails() {
        tap("Movies")
        rule.waitForText("Office Goats")
        rule.onNodeWithText("Night Chase").assertExists()
        // The newest title is selected first; its plot only comes from get_vod_info.
        requested("action=get_vod_info")
        rule.waitForText("Two planners book the same venue.")
        rule.onNodeWithText("Director: D. Nair").assertExists()
        tap("Recently added")
        rule.waitForText("A to Z")
        rule.onNodeWithText("Rating").assertExists()
        tap("A to Z")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Recently added")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("A to Z") and hasClickAction()).assertExists()
    }

    @Test
    fun seriesOpensEpisodesBySeason() {
        tap("TV Series")
        tap("Harbour Lights")
        requested("action=get_series_info")
        rule.waitForText("Season 1")
        rule.waitForText("Season 2")
        rule.waitForText("Low Tide", substring = true)
        rule.waitForText("Storm Warning", substring = true)
    }

    @Test
    fun catchUpListsArchiveChannelsAndPlaysAnEndedProgramme() {
        tap("Catch Up")
        rule.waitForText("City News")
        assertTrue(rule.onAllNodes(hasText("Business Today")).fetchSemanticsNodes().isEmpty())
        tap("City News")
        requested("action=get_simple_data_table")
        rule.waitForText("Today")
        tap("Yesterday")
        tap("Morning Report")
        requested("/timeshift/")
    }

    @Test
    fun settingsTilesPinTimeFormatAndAccount() {
        tap("Settings")
        rule.waitForText("Time format")
        tap("Change PIN")
        rule.waitForText("Enter PIN")
        rule.type("PIN", "1234")
        tap("OK")
        rule.waitForText("Wrong PIN")
        rule.onNodeWithText("Enter PIN").assertExists()
        tap("Cancel")

        val was24 = rule.onAllNodes(hasText("24-hour (20:03)")).fetchSemanticsNodes().isNotEmpty()
        tap("Time format")
        rule.waitForText(if (was24) "12-hour (8:03 PM)" else "24-hour (20:03)")

        tap("Account")
        rule.waitForText("Status")
        rule.waitForText("Active")
    }

    @Test
    fun changePlaylistEditOpensTheEditForm() {
        tap("Settings")
        tap("Change playlist")
        rule.waitUntil(15_000) {
            rule.onAllNodes(hasContentDescription("Edit ", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithContentDescription("Edit ", substring = true).performClick()
        rule.waitForText("Save changes")
    }
}
