package com.example.iptvplayer

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.iptvplayer.stubs.PanelStub
import org.junit.rules.ExternalResource

/** The stub panel on a free loopback port, for one test class. */
class PanelRule : ExternalResource() {
    lateinit var stub: PanelStub
    override fun before() {
        stub = PanelStub.start(0, PanelStub.defaultDataFile())
        // AndroidViewModelFactory keeps the first test's Application in a static field, so view
        // models of later tests would read its settings; each test starts as a fresh install.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The same goes for the lists cached by library identity, which a new process starts without.
        ListCache.clear()
    }
    override fun after() { stub.stop() }
    val m3u get() = "${stub.baseUrl()}/get.php?username=demo&password=demo123&type=m3u_plus"
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun appRule(): AppRule = createAndroidComposeRule<MainActivity>()

val AppRule.vm: IptvViewModel get() = ViewModelProvider(activity)[IptvViewModel::class.java]

fun AppRule.back() = activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

/** Waits until a node with this text shows (the app loads on other threads). */
fun AppRule.waitForText(text: String, substring: Boolean = false, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Types into the text field labelled label. */
fun AppRule.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

/** Clicks the first clickable node showing text (the side rail comes first in the tree). */
fun AppRule.tap(text: String) {
    waitUntil(15_000) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
}

fun AppRule.click(text: String) = onNode(hasText(text) and SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsActions.OnClick)).performClick()

/** Adds the stub's M3U playlist through the add screen and waits for Home. */
fun AppRule.addM3u(panel: PanelRule) {
    type("M3U link", panel.m3u)
    click("Add playlist")
    waitForText("Night Chase")
}

/** Logs in to the stub panel as an Xtream playlist. */
fun AppRule.addXtream(panel: PanelRule, pass: String = "demo123") {
    click("Xtream Codes")
    type("Server address", panel.stub.baseUrl())
    type("Username", "demo")
    type("Password", pass)
    click("Log in")
}

private fun sh(vararg cmd: String) =
    ProcessBuilder(*cmd).redirectErrorStream(true).start().let { it.inputStream.bufferedReader().readText().also { _ -> it.waitFor() } }

/**
 * A test host of our own: a network namespace "kcsb" joined by a veth pair, 10.77.0.1 on this
 * side (the app's site-local address) and 10.77.0.2 inside. block gets a curl run inside it.
 */
fun withTestHost(block: (curl: (args: List<String>) -> String) -> Unit) {
    fun down() { sh("ip", "link", "del", "kcsb0"); sh("ip", "netns", "del", "kcsb") }
    down() // left over from an interrupted run
    listOf("ip netns add kcsb", "ip link add kcsb0 type veth peer name kcsb1", "ip link set kcsb1 netns kcsb",
        "ip addr add 10.77.0.1/24 dev kcsb0", "ip link set kcsb0 up", "ip netns exec kcsb ip addr add 10.77.0.2/24 dev kcsb1",
        "ip netns exec kcsb ip link set kcsb1 up").forEach { sh(*it.split(" ").toTypedArray()) }
    try {
        block { args -> sh("ip", "netns", "exec", "kcsb", "curl", "-s", "-m", "5", *args.toTypedArray()) }
    } finally { down() }
}
