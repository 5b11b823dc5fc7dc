/*
 * Walks the Settings screen after logging into the stub's Xtream panel: parental PIN locks and
 * hidden categories, the live stream format, each toggle tile, account details, seller mode with
 * setup-code sharing, the support chat link and sending a playlist to a TV over the local network.
 * Every test starts logged in through the @Before step, on a 1280x720 landscape configuration.
 * Helpers check for text, type into labelled PIN fields, report a touchscreen, and read a
 * clickable node's top edge to compare on-screen order. Intents sent to other apps are caught by
 * Robolectric's shadow application instead of being launched.
 */
package com.example.iptvplayer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val panel = PanelRule()
    @get:Rule(order = 1) val rule = appRule()
    private val app get() = rule.activity.application

    @Before fun login() {
        rule.addXtream(panel)
        rule.waitForText("Night Chase")
    }

    private fun has(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun pin(p: String, label: String = "PIN") {
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(p)
    }
    /**
     * Declares a touchscreen in the shadow package manager; tests call it before opening Settings.
     */
    private fun phone() = shadowOf(app.packageManager).setSystemFeature("android.hardware.touchscreen", true)
    /**
     * Top edge of the first clickable node with this text, used to compare vertical order.
     */
    private fun top(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().fetchSemanticsNode().boundsInRoot.top

    @Test
    fun pinGatedTilesLockHideAndChangeThePin() {
        rule.tap("Settings")
        rule.tap("Parental control")
        // PIN 0000 opens parental control here, and after the change below it must be refused.
        pin("0000"); rule.tap("OK")
        rule.waitForText("Locked categories")
        rule.tap("Sports"); rule.tap("Done")
        rule.tap("Hide Live TV categories") // the session is unlocked now
        rule.tap("News"); rule.tap("Done")
        rule.waitForText("1 hidden", substring = true)
        rule.tap("Change PIN")
        pin("4321", "New PIN (4\u20138 digits)"); pin("4321", "Repeat new PIN"); rule.tap("Save")
        rule.waitForText("PIN changed")
        // Clearing unlocked ends the session, so the locked Sports group must ask for the PIN
        // again.
        rule.runOnUiThread { rule.vm.unlocked = false } // a new session
        rule.tap("Live TV")
        rule.waitForText("Adult XXX")
        // News was hidden, so it must not show at all.
        assertTrue(!has("News"))
        rule.tap("Sports")
        rule.waitForText("Enter PIN to open Sports")
        pin("0000"); rule.tap("OK")
        rule.waitForText("Wrong PIN")
        // Only the new PIN opens Sports now.
        pin("4321"); rule.tap("OK")
        rule.waitForText("Arena Sports 1")
    }

    @Test
    fun liveFormatHlsReloadsTheXtreamPlaylist() {
        rule.tap("Settings")
        // Requests are counted before the change, so the reload shows as a higher count.
        val before = panel.stub.requests().count { "get_live_streams" in it }
        rule.tap("Live stream format")
        rule.waitForText("HLS")
        rule.waitUntil(15_000) { panel.stub.requests().count { "get_live_streams" in it } > before }
        // Every live link must end in .m3u8 once the reloaded library lands.
        rule.waitUntil(15_000) { rule.vm.library.live.isNotEmpty() && rule.vm.library.live.all { it.url.endsWith(".m3u8") } }
    }

    @Test
    fun everyToggleTileChangesItsSetting() {
        rule.tap("Settings")
        // Each pair is a tile and the value it must show after one tap, with both on the same
        // node.
        for ((tile, after) in listOf("Picture size" to "Zoom", "Live channel order" to "A to Z", "Movie category order" to "A to Z",
                "Series category order" to "A to Z", "Favorite channels order" to "A to Z", "Subtitle size" to "Large",
                "Subtitle style" to "Yellow", "Picture-in-picture" to "Off", "Auto-start" to "Opens last channel",
                "Video quality" to "Automatic (saves data)", "Player" to "External app", "Layout size" to "Normal")) {
            rule.tap(tile)
            rule.waitUntil(5_000) { rule.onAllNodes(hasText(tile) and hasText(after)).fetchSemanticsNodes().isNotEmpty() }
        }
        for ((tile, msg) in listOf("channel" to "Channel", "movie" to "Movie", "series" to "Series")) {
            rule.tap("Clear $tile history"); rule.waitForText("$msg history cleared")
        }
        rule.tap("Automatic update"); rule.tap("Update Live TV, movies & series every day"); rule.tap("Save")
        rule.waitForText("Every day")
        rule.tap("About"); rule.waitForText("Northwind Media"); rule.tap("Close")
        // One tap on live category order is checked on the Live TV screen, where the groups must
        // run Adult XXX, News, Sports from top to bottom.
        rule.tap("Live category order")
        rule.tap("Live TV")
        rule.waitForText("Adult XXX")
        assertTrue(top("Adult XXX") < top("News") && top("News") < top("Sports"))
    }

    @Test
    fun accountShowsThePanelsSubscription() {
        rule.tap("Settings"); rule.tap("Account")
        for (t in listOf("Xtream Codes", panel.stub.baseUrl(), "demo", "Active", "No", "0 in use of 2 allowed", "Created", "Expires"))
            rule.waitForText(t)
        // Expected texts come from ContentType.countText so they match the app's wording, for 8
        // live channels and 6 movies.
        rule.onNode(hasText(ContentType.LIVE.countText(8))).assertExists()
        rule.onNode(hasText(ContentType.MOVIE.countText(6))).assertExists()
    }

    @Test
    fun sellerModeSharesALoginAndIsTurnedOff() {
        phone()
        rule.tap("Settings"); rule.tap("About")
        // Seven taps on Version bring up the seller PIN prompt.
        repeat(7) { rule.tap("Version") }
        rule.waitForText("Seller mode: enter the seller PIN")
        pin(SELLER_PIN_DEFAULT); rule.tap("OK")
        rule.tap("Share playlist")
        // With no support details saved yet, their fields show and the message carries none.
        rule.waitForText("Your name")
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The M3U link on the clipboard sits inside other text, and the share form takes it from
        // there.
        clip.setPrimaryClip(ClipData.newPlainText("m3u", "link: ${panel.m3u}"))
        rule.tap("Use M3U link on your clipboard")
        rule.onNode(hasSetTextAction() and hasText("Customer name", substring = true)).performTextInput("Jordan")
        rule.tap("Copy")
        // findIn returns null when the copied text holds no valid code, and the !! turns that into
        // a failure.
        val login = ShareCode.findIn(clip.primaryClip!!.getItemAt(0).text.toString())!!
        // Both support fields are empty strings because no support details were saved.
        assertEquals(listOf(panel.stub.baseUrl(), "demo", "demo123", "Jordan", "", ""), listOf(login.server, login.user, login.pass, login.name, login.supportName, login.supportWa))
        rule.tap("Send\u2026")
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        assertTrue(sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(ShareCode.PREFIX))
        rule.tap("WhatsApp")
        assertEquals("com.whatsapp", shadowOf(app).nextStartedActivity.`package`)
        // Without WhatsApp it falls back to the chooser (the only activity that resolves).
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
        rule.tap("WhatsApp")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        rule.tap("Close"); rule.tap("Share playlist")
        // The sent customer is remembered and listed the next time the share form opens.
        rule.waitForText("Recent customers (tap to send again)")
        rule.waitForText("Jordan")
        rule.tap("Close")
        rule.tap("Seller mode"); rule.tap("Set up")
        pin(SELLER_PIN_DEFAULT); rule.tap("OK")
        pin("97531", "New PIN (4\u20138 digits)"); pin("97531", "Repeat new PIN"); rule.tap("Save")
        rule.waitForText("Seller PIN changed.")
        assertEquals("97531", rule.vm.storage.sellerPin)
        rule.tap("Seller mode"); rule.tap("Turn off")
        // Once seller mode is off, the Share playlist tile disappears.
        rule.waitUntil(5_000) { !has("Share playlist") }
    }

    @Test
    fun supportTileOpensTheWhatsAppChat() {
        // With support saved for the active playlist, the Support tile opens a chat link built
        // from the number without the plus sign and spaces, so +1 555 0100 123 becomes
        // 15550100123.
        rule.runOnUiThread { rule.vm.storage.saveSupport(rule.vm.active!!.id, "Alex", "+1 555 0100 123") }
        rule.tap("Settings")
        rule.tap("Support")
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("https://wa.me/15550100123", chat.dataString)
    }

    /** TvShare binds 10.77.0.1 of the test host's veth; the "TV" asks from inside its namespace. */
    @Test
    fun sendToTvServesThePlaylistBehindItsCode() = withTestHost { curl ->
            fun tv(pin: Any) = curl(listOf("-w", " %{http_code}", "http://10.77.0.1:8757/sb/$pin"))
            fun code(): Int {
                // Matches text of two digits, a space and four digits, the form in which the
                // screen shows the code.
                val six = SemanticsMatcher("code") { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { Regex("\\d\\d \\d{4}").matches(it.text) } }
                rule.waitUntil(15_000) { rule.onAllNodes(six).fetchSemanticsNodes().isNotEmpty() }
                // Spaces are stripped and the rest parsed, so a shown 00 5000 becomes 5000.
                return rule.onAllNodes(six).fetchSemanticsNodes()[0].config[SemanticsProperties.Text][0].text.replace(" ", "").toInt()
            }
            phone()
            rule.tap("Settings"); rule.tap("Send playlist to TV"); rule.tap("Show code")
            val first = code()
            assertEquals(1, first / 3900) // the last octet of 10.77.0.1
            // The remainder by 3900 is the part the TV sends; five other remainders in turn,
            // wrapping at 3900, are each refused with 404. For 5000 the remainder is 1100, so 1101
            // to 1105 are tried.
            repeat(5) { assertTrue(tv((first % 3900 + 1 + it) % 3900).endsWith(" 404")) }
            rule.waitForText("Too many wrong codes", substring = true)
            assertTrue(tv(first % 3900).endsWith(" 000")) // stopped: nothing listens
            rule.tap("Show code")
            // Showing a new code starts the server again, and its remainder returns the playlist
            // as JSON followed by the 200 status.
            val json = JSONObject(tv(code() % 3900).removeSuffix(" 200"))
            assertEquals(listOf("XTREAM", panel.stub.baseUrl(), "demo", "demo123"), listOf("kind", "url", "user", "pass").map { json.getString(it) })
            rule.waitForText("Sent to your TV")
    }
}
