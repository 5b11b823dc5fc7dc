package com.example.iptvplayer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSearchTest {
    @get:Rule(order = 0) val panel = PanelRule()
    @get:Rule(order = 1) val rule = appRule()

    @Before fun login() {
        rule.addXtream(panel)
        rule.waitForText("Night Chase")
    }

    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun openLive() {
        rule.click("Live TV")
        rule.waitForText("Filter categories…")
        rule.waitForText("Sports")
    }

    private fun enterPin(pin: String) {
        rule.onNode(hasSetTextAction() and hasText("PIN")).performTextInput(pin)
        rule.click("OK")
    }

    @Test
    fun homeShowsFeaturedMovieAndRows() {
        rule.waitForText("New movies")
        rule.waitForText("Harbour Lights")
        // The featured header is the newest movie: its name shows there and on its poster.
        rule.waitUntil(10_000) { count("The Wedding Plan") >= 2 }
        rule.onNodeWithText("Night Chase").assertExists()
    }

    @Test
    fun liveCategoriesWithCountsOpenTheirChannels() {
        openLive()
        rule.onNode(hasText("News") and hasText("3")).assertExists()
        rule.onNode(hasText("Sports") and hasText("3")).assertExists()
        rule.click("Sports")
        // The list is filtered in the background: wait for the group's count, then check its rows.
        rule.waitForText("3 ch")
        rule.waitUntil(5_000) { count("City News") == 0 }
        rule.onNodeWithText("Arena Sports 1").assertExists()
        rule.click("All")
        rule.waitForText("All Live TV")
        // Locked channels stay out of the list: 6 of the 8 channels show.
        rule.waitForText("6 ch")
        rule.waitForText("City News")
        rule.onNodeWithText("Arena Sports 1").assertExists()
    }

    @Test
    fun lockedGroupNeedsTheRightPin() {
        openLive()
        rule.onNode(hasText("Adult XXX") and hasText("2")).assertExists()
        rule.click("Adult XXX")
        rule.waitForText("Enter PIN to open Adult XXX")
        enterPin("1234")
        rule.waitForText("Wrong PIN")
        rule.onNodeWithText("Enter PIN to open Adult XXX").assertExists()
        enterPin("0000")
        rule.waitForText("Late Night XXX")
        assertTrue(count("Enter PIN to open Adult XXX") == 0)
    }

    @Test
    fun firstClickPreviewsSecondClickOpensThePlayer() {
        openLive()
        rule.click("News")
        rule.waitForText("City News")
        rule.click("City News")
        rule.waitUntil(10_000) { panel.stub.requests().any { it.startsWith("/live/demo/demo123/101.ts") } }
        rule.waitForText("Favourite")
        val shown = count("City News")
        rule.click("City News")
        rule.waitUntil(10_000) { count("City News") > shown }
    }

    @Test
    fun searchFindsMovieAndPlaysChannelResult() {
        rule.click("Search")
        rule.waitForText("Type at least 2 letters.")
        rule.onNode(hasSetTextAction()).performTextInput("Night")
        rule.waitForText("Movies  (1)")
        rule.onNodeWithText("Night Chase").assertExists()
        // "Late Night XXX" is in the auto-locked group, so it stays out of the results.
        assertTrue(count("Late Night XXX") == 0)
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("City")
        rule.waitForText("Channels  (1)")
        rule.click("City News")
        rule.waitUntil(10_000) { panel.stub.requests().any { it.startsWith("/live/demo/demo123/101.ts") } }
    }
}
