/*
 * Covers adding, editing, switching, sorting, reloading and deleting playlists, the library cache,
 * and setup codes that fill the login form from an intent, the clipboard or a phone. The whole
 * class runs on a 1280x720 landscape configuration, and nothing logs in beforehand, so each test
 * starts on the empty add-playlist screen. Results are checked through the stub's request log, the
 * iptv SharedPreferences with their playlists and active keys, and library_ files in the cache
 * directory. Helpers open the playlist list, tap icons once they appear and add two named
 * playlists in a fixed order.
 */
package com.example.iptvplayer

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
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
        // The M3U link is fetched from the stub's get.php path.
        assertTrue(panel.stub.requests().any { it.startsWith("/get.php") })
        // The library is written to a library_ file in cacheDir after it shows, so the test waits
        // for the file to appear.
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
        // A failed login must store no playlist, so the playlists preference stays unset.
        assertEquals(null, rule.activity.getSharedPreferences("iptv", Context.MODE_PRIVATE).getString("playlists", null))
    }

    @Test
    fun xtreamWithoutPasswordAsksForIt() {
        rule.click("Xtream Codes")
        rule.type("Server address", panel.stub.baseUrl())
        rule.type("Username", "demo")
        rule.click("Log in")
        rule.waitForText("Enter the username and password.")
        // The missing password is caught before any network call, so the stub's log stays empty.
        assertTrue(panel.stub.requests().isEmpty())
    }

    @Test
    fun timedAutoUpdateReloadsWhenDue() {
        rule.addXtream(panel)
        rule.waitForText("Night Chase")
        // Setting the active playlist's lastUpdate to 0 makes its last reload look very old, so
        // the update is due at once.
        rule.runOnUiThread { rule.vm.changeAutoUpdate(1); rule.vm.storage.setLong("lastUpdate:${activeId()}", 0L) }
        panel.stub.clearRequests()
        // The update check wakes every 10 minutes; an hourly interval is long overdue.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(10))
        rule.waitUntil(10_000) { panel.stub.requests().any { "action=get_live_streams" in it } }
    }

    @Test
    fun xtreamLoginLoadsChannelsMoviesAndSeries() {
        rule.addXtream(panel)
        rule.waitForText("Night Chase")
        assertTrue(panel.stub.requests().any { "action=get_vod_streams" in it })
        assertTrue(panel.stub.requests().any { "action=get_series" in it })
    }


    private fun tapIcon(desc: String) {
        // Icons can take a while to appear after navigation; the combined matcher avoids clicking
        // a node that only carries the description without a click action.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription(desc) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription(desc) and hasClickAction()).performClick()
    }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Goes through Settings to the playlist list and returns once the add entry shows.
     */
    private fun playlists() { rule.tap("Settings"); rule.tap("Change playlist"); rule.waitForText("+  Add Playlist") }

    /** "Zeta" (the M3U link), then "Alpha" (the Xtream login, active). */
    private fun addTwo() {
        rule.type("Playlist name (optional)", "Zeta"); rule.addM3u(panel)
        playlists(); rule.tap("+  Add Playlist")
        rule.type("Playlist name (optional)", "Alpha"); rule.addXtream(panel)
        // The login form goes away only after the Xtream login has succeeded.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Log in")).fetchSemanticsNodes().isEmpty() }
        rule.waitForText("Night Chase")
    }

    /**
     * Reads the active playlist id from the same preferences file the app writes; null when none
     * is set.
     */
    private fun activeId() = rule.activity.getSharedPreferences("iptv", Context.MODE_PRIVATE).getString("active", null)

    @Test
    fun addM3uFileFromThePicker() {
        // The M3U text is downloaded from the stub into a local file, which the picker result then
        // points to.
        val f = File(rule.activity.cacheDir, "list.m3u").apply { writeText(URL(panel.m3u).readText()) }
        rule.tap("M3U file"); rule.tap("Choose file")
        // Robolectric records the picker intent instead of showing a picker; the test answers it
        // with RESULT_OK and the file's Uri.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }
        rule.waitForText("Night Chase")
    }

    @Test
    fun editRenamesThePlaylist() {
        rule.addM3u(panel); playlists()
        tapIcon("Edit 127.0.0.1")
        field("Playlist name (optional)").performTextReplacement("Living room")
        rule.tap("Save changes")
        rule.waitForText("Playlist saved")
        playlists(); rule.waitForText("Living room")
    }

    @Test
    fun switchingAndDeletingPlaylists() {
        addTwo(); playlists()
        val alpha = activeId()
        rule.tap("Zeta"); rule.waitForText("Night Chase")
        // Tapping Zeta makes it active; waiting for the id to change keeps the test from reading
        // the old one.
        rule.waitUntil(5_000) { activeId() != alpha }
        val zeta = activeId()!!
        // Zeta's library is saved off the main thread, after it shows.
        rule.waitUntil(5_000) { File(rule.activity.cacheDir, "library_$zeta.json.gz").exists() }
        // Deleting the active playlist must make Alpha active again and remove Zeta's cache file.
        playlists(); tapIcon("Delete Zeta"); rule.tap("Delete")
        rule.waitUntil(15_000) { activeId() == alpha }
        assertFalse(File(rule.activity.cacheDir, "library_$zeta.json.gz").exists())
        // Deleting the last playlist returns to the empty add screen.
        tapIcon("Delete Alpha"); rule.tap("Delete")
        rule.waitForText("Add your playlist")
    }

    @Test
    fun cachedLibraryShowsOnTheNextStartWithoutTheServer() {
        rule.addM3u(panel)
        rule.waitUntil(5_000) { rule.activity.cacheDir.listFiles().orEmpty().any { it.name.startsWith("library_") } }
        panel.stub.stop()
        // With the stub stopped, clearing the view model store and recreating the activity forces
        // a new view model, which can show the movie only from the cached library.
        rule.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        rule.waitForText("Night Chase")
    }

    @Test
    fun reloadAndSortPlaylists() {
        addTwo()
        rule.tap("Settings"); rule.tap("Reload playlist")
        rule.waitForText("Playlist updated")
        rule.tap("Sort playlists"); rule.tap("Change playlist")
        rule.waitForText("+  Add Playlist")
        val names = rule.onAllNodes(hasText("Alpha") or hasText("Zeta")).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.top }.map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        assertEquals(listOf("Alpha", "Zeta"), names)
    }

    /**
     * Its server link only needs to show in the form; no test logs in with it.
     */
    private val code = ShareCode.code(SharedLogin("XTREAM", "Shop", "http://127.0.0.1:1", "demo", "demo123", "Ann", "+15550100"))

    @Test
    fun setupCodeByIntentFillsTheForm() {
        // The code sits inside other text in an ACTION_SEND intent, so the app must find it within
        // the shared text.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Hi! $code"))
        rule.waitForText("Filled in from your setup code. Press Log in.")
        field("Server address").assertExists()
        rule.onNodeWithText("http://127.0.0.1:1").assertExists()
    }

    @Test
    fun pastedSetupCodeFillsTheFormAndSavesSupport() {
        // This code points at the running stub, so logging in with it can succeed.
        val c = ShareCode.code(SharedLogin("XTREAM", "Shop", panel.stub.baseUrl(), "demo", "demo123", "Ann", "+15550100"))
        rule.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("m", c))
        rule.tap("Paste setup code")
        rule.waitForText("Support: Ann · WhatsApp +15550100")
        rule.onNodeWithText("Shop").assertExists()
        rule.onNodeWithText("demo").assertExists()
        rule.tap("Log in"); rule.waitForText("Night Chase")
        // The support details that came with the code are saved with the playlist and show in
        // Settings.
        rule.tap("Settings"); rule.waitForText("Ann · +15550100")
    }

    @Test
    fun clipboardSetupCodeIsOfferedOnEntry() {
        rule.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("m", code))
        // Recreating the activity runs its entry path again, which is when the clipboard is
        // checked.
        rule.activityRule.scenario.recreate()
        rule.waitForText("A setup code was found on the clipboard.")
        rule.tap("Use this setup code")
        rule.waitForText("Filled in from your setup code. Press Log in.")
        rule.onNodeWithText("http://127.0.0.1:1").assertExists()
    }

    @Test
    fun linkWithPhoneOnABoxWithoutTouchscreen() = withTestHost { curl ->
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        // With the touchscreen feature off, the recreated activity offers linking with a phone.
        rule.activityRule.scenario.recreate()
        rule.tap("Link with phone")
        // The link server shows its address on the test host's site-local side; the phone posts from inside.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("http://10.77.0.1:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val addr = rule.onAllNodes(hasText("http://10.77.0.1:", substring = true)).fetchSemanticsNodes().first()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        rule.onAllNodes(hasContentDescription("QR code")).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        // A bad code must be refused in the server's reply.
        assertTrue(curl(listOf("-d", "kind=CODE&code=nonsense", addr)).contains("That setup code isn't right"))
        // A valid Xtream form post then fills the login, including the given playlist name.
        curl(listOf("-d", "kind=XTREAM&name=Den&url=${panel.stub.baseUrl()}&user=demo&pass=demo123", addr))
        rule.waitForText("Received from your phone", substring = true)
        rule.onNodeWithText("Den").assertExists()
    }
}
