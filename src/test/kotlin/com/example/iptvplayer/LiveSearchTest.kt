/*
 * Drives the app's Home, Live TV, parental lock, channel preview and search screens through
 * Compose UI tests under Robolectric, against a stub panel. PanelRule has order 0 and appRule
 * order 1, so the stub exists before the app starts. The @Before step logs in through addXtream
 * and waits for a known movie title, so every test starts on a loaded library. Helpers count
 * matching nodes, open Live TV and type a PIN. The shared player is released after each test.
 */
package com.example.iptvplayer

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LiveSearchTest {
    @get:Rule(order = 0) val panel = PanelRule()
    @get:Rule(order = 1) val rule = appRule()

    @Before fun login() {
        rule.addXtream(panel)
        rule.waitForText("Night Chase")
    }

    /**
     * SharedPlayer is a singleton object, so without this release its state would carry over into
     * the next test run in the same process.
     */
    @After fun releasePlayer() = SharedPlayer.release()

    /**
     * Counts every semantics node with exactly this text, so a name shown in both a list row and a
     * header counts twice; several tests rely on that to see a title appear in a second place.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun openLive() {
        rule.click("Live TV")
        // Waiting for the filter box and a known group means the category list has loaded before
        // any click lands in it.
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
        // Both matchers must hold on the same node, and a category row carries its name and its
        // channel count, so this checks that News lists 3 channels.
        rule.onNode(hasText("News") and hasText("3")).assertExists()
        rule.onNode(hasText("Sports") and hasText("3")).assertExists()
        rule.click("Sports")
        // The list is filtered in the background: wait for the group's count, then check its rows.
        rule.waitForText("3 ch")
        // City News belongs to News, so its disappearance shows the Sports filter has taken
        // effect.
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
        // A wrong PIN comes first: the prompt must stay open with an error, and only the right PIN
        // then opens the group.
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
        // The first click only starts a preview, and the stub logs the stream path of channel 101,
        // which is how the test knows it began.
        rule.waitUntil(10_000) { panel.stub.requests().any { it.startsWith("/live/demo/demo123/101.ts") } }
        rule.waitForText("Favourite")
        // This counts the name while only the preview is up; the second click opens the full
        // player, which adds its own title, so the count must rise.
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
        // Clearing first keeps the second query from being appended to the first.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("City")
        rule.waitForText("Channels  (1)")
        rule.click("City News")
        rule.waitUntil(10_000) { panel.stub.requests().any { it.startsWith("/live/demo/demo123/101.ts") } }
    }

    @Test
    fun channelSearchBoxFiltersTheList() {
        openLive()
        rule.type("Search channels", "Arena")
        rule.waitUntil(5_000) { count("City News") == 0 }
        rule.onNodeWithText("Arena Sports 1").assertExists()
    }

    /**
     * Gives City News its first click, which shows the preview panel; the Favourite button shows
     * that the panel is up.
     */
    private fun previewCityNews() {
        openLive()
        rule.click("News")
        rule.waitForText("City News")
        rule.click("City News")
        rule.waitForText("Favourite")
    }

    /**
     * Runs this test on a landscape 1280x720 dp mdpi screen instead of the default device
     * configuration.
     */
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    @Test
    fun homeFeaturesOnFirstClickPlaysOrOpensOnSecond() {
        // The newest movie is featured; its plot only comes from get_vod_info.
        rule.waitForText("Two planners book the same venue.")
        // On entry the first poster takes focus after a moment (the test clock stands still).
        rule.mainClock.advanceTimeBy(1_000)
        // A first click on a poster only features it, so its plot shows; the second click on the
        // same poster opens the series.
        rule.click("Harbour Lights")
        rule.waitForText("A fishing town keeps its secrets.")
        rule.click("Harbour Lights")
        rule.waitForText("Season 1")
        rule.back()
        // Back on Home, focus returns to the show's poster, which features it again.
        rule.waitForText("New movies")
        rule.mainClock.advanceTimeBy(1_000)
        rule.click("Night Chase")
        rule.waitForText("A courier is hunted across the city in one night.")
        // Featuring a movie leaves the screen on Home; only the second click switches vm.screen to
        // Play.
        assertTrue(rule.vm.screen == Screen.Home)
        rule.click("Night Chase")
        rule.waitUntil(5_000) { rule.vm.screen is Screen.Play }
        rule.back()
        rule.waitForText("Continue watching")
        // After playback the movie also sits in the continue-watching row, so two clickable nodes
        // carry its name.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Night Chase") and hasClickAction()).fetchSemanticsNodes().size == 2 }
    }

    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    @Test
    fun starredChannelShowsInHomeFavourites() {
        previewCityNews()
        rule.click("Favourite")
        rule.waitForText("Favourited")
        rule.click("Home")
        rule.waitForText("Your favorite channels")
        rule.onNode(hasText("City News") and hasClickAction()).assertExists()
    }

    @Test
    fun previewShowsNowAndNextWithTimes() {
        previewCityNews()
        for (t in listOf("Morning Report", "City Desk", "Evening News")) rule.waitForText(t)
        // The stub's programmes are one hour long, on the hour: the next one is listed with its times.
        val hour = 3_600_000L
        // Rounds the current time down to the hour and adds an hour: at 14:37 this gives 15:00,
        // the start of the next programme, shown as running to 16:00.
        val next = System.currentTimeMillis() / hour * hour + hour
        rule.onNodeWithText("${formatTime(next)} – ${formatTime(next + hour)}").assertExists()
    }

    @Test
    fun searchEnterFocusesFirstResultAndBackRefocusesTheOpenedOne() {
        rule.click("Search")
        rule.onNode(hasSetTextAction()).performTextInput("Harbour")
        rule.waitForText("Series  (1)")
        // The search box's IME action moves focus into the results, where the movie comes first.
        rule.onNode(hasSetTextAction()).performImeAction()
        val movie = rule.onNode(hasText("Iron Harbour") and hasClickAction())
        // assertIsFocused throws until focus lands, so runCatching turns it into a condition that
        // waitUntil can poll.
        rule.waitUntil(5_000) { runCatching { movie.assertIsFocused() }.isSuccess }
        val show = rule.onNode(hasText("Harbour Lights") and hasClickAction())
        show.performClick()
        rule.waitForText("Season 1")
        rule.back()
        rule.waitForText("Series  (1)")
        // Back from the series must give focus to the poster that was opened, not to the first
        // result.
        rule.waitUntil(5_000) { runCatching { show.assertIsFocused() }.isSuccess }
    }
}
