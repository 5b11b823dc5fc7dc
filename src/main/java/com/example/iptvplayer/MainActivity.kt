/*
 * Builds the app's single activity and its root Compose tree. MainActivity installs a crash
 * handler that saves the stack trace to preferences. It passes any setup code found in incoming
 * intents to the view model, reports start and stop to SharedPlayer, and enters picture-in-picture
 * when the user leaves during playback. App draws the screen chosen by vm.screen, keeping the
 * screen beneath the player composed. On top it layers the player, the loading splash, timed
 * messages, the exit prompt and a stored crash report, which is cleared once dismissed.
 */
package com.example.iptvplayer

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

@Composable
private fun LoadingSplash() {
    val transition = rememberInfiniteTransition(label = "splash")
    // Pulses the logo between full size and 94% every 900 ms, reversing each time so the motion is
    // smooth.
    val scale by transition.animateFloat(1f, 0.94f, infiniteRepeatable(animation = tween(900), repeatMode = RepeatMode.Reverse), label = "splashScale")
    // Runs 0 to 3 linearly over 1200 ms and restarts from 0; toInt gives 0, 1 or 2, and the value
    // 3 reached at the very end is coerced to 2, so the highlight steps through three frames.
    val step by transition.animateFloat(0f, 3f, infiniteRepeatable(animation = tween(1200, easing = LinearEasing)), label = "splashStep")
    val frame = step.toInt().coerceIn(0, 2)
    // Swallows clicks so nothing behind the splash reacts to them
    val splashBlock = remember { MutableInteractionSource() }
    // The opaque ink background hides everything beneath while the library first loads; indication
    // = null keeps the swallowed clicks from showing a ripple.
    Box(Modifier.fillMaxSize().background(ink).clickable(interactionSource = splashBlock, indication = null) {}, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AppLogo(size = 170.dp, modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale }, highlight = frame)
            Spacer(Modifier.padding(top = 18.dp))
            // Blinks the dots between alpha 1 and 0.1 every 600 ms, sharing the transition created
            // above.
            val dots by transition.animateFloat(1f, 0.1f, infiniteRepeatable(animation = tween(600), repeatMode = RepeatMode.Reverse), label = "dotsBlink")
            Row {
                Text("Loading ", color = paper, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                Text("...", color = paper, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.graphicsLayer { alpha = dots })
            }
        }
        Text("SSK ENTERTAINMENTS  |  Version 3.0", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp))
    }
}

@Composable
private fun ExitDialog(onYes: () -> Unit, onNo: () -> Unit) {
    val noFocus = remember { FocusRequester() }
    // The short delay lets the dialog window attach before focus moves; runCatching absorbs the
    // exception requestFocus throws if the requester is still unattached.
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { noFocus.requestFocus() }
    }
    // Dismissing with back or a tap outside is treated the same as choosing No.
    Dialog(onDismissRequest = onNo) {
        Column(Modifier.background(inkRaised, RoundedCornerShape(16.dp)).padding(horizontal = 28.dp, vertical = 22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AppLogo(size = 44.dp)
            Text("Close StreamBox?", color = paper, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(top = 10.dp))
            Text("Choose Yes to close the app, or No to keep watching.", color = muted, modifier = Modifier.padding(top = 6.dp, bottom = 18.dp))
            Row {
                Button(
                    onClick = onYes,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FFFFFF), contentColor = paper),
                    modifier = Modifier.padding(end = 14.dp).tvFocusable(RoundedCornerShape(50), 1.06f)
                ) { Text("Yes") }
                // This button receives initial focus, so pressing select straight away keeps the
                // app open.
                Button(
                    onClick = onNo,
                    colors = ButtonDefaults.buttonColors(containerColor = seriesTeal, contentColor = Color.White),
                    modifier = Modifier.focusRequester(noFocus).tvFocusable(RoundedCornerShape(50), 1.06f)
                ) { Text("No") }
            }
        }
    }
}

@Composable
private fun CrashDialog(text: String, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("App stopped unexpectedly", fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("Please take a photo of this message and send it to your developer.", color = muted)
                Spacer(Modifier.padding(top = 8.dp))
                // Height is capped at 260 dp with its own scroll, so a long stack trace scrolls
                // inside the box and the Close button stays visible.
                Column(
                    Modifier
                        .heightIn(max = 260.dp)
                        .verticalScroll(androidx.compose.foundation.rememberScrollState())
                        .background(Color(0x33000000), RoundedCornerShape(8.dp))
                        .padding(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text, color = paper, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, fontSize = 10.sp)
                }
            }
        }
    )
}

/**
 * The app's one activity: it holds the view model, draws the current screen, and forwards the
 * lifecycle, shared setup codes, picture-in-picture and crash reports.
 */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity, so it survives configuration changes such as entering or leaving
     * picture-in-picture.
     */
    private val vm: IptvViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        // The earlier handler is kept and called after the trace is saved, so the platform's
        // normal crash handling still runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // commit, not apply: the process is about to end.
            prefs.edit().putString("txt:crash", e.stackTraceToString()).commit()
            previous?.uncaughtException(t, e)
        }
        // Handles the launching intent here; onNewIntent handles intents that arrive while the
        // activity already exists.
        receive(intent)
        setContent {
            MaterialTheme(colorScheme = AppColors, typography = AppTypography) { App(vm) { finish() } }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    // A setup code in the shared text or the link fills the add-playlist form.
    private fun receive(intent: Intent?) {
        // EXTRA_TEXT is checked before the data URI, and only the first string that yields a code
        // is used.
        val text = listOfNotNull(intent?.getStringExtra(Intent.EXTRA_TEXT), intent?.dataString)
        text.firstNotNullOfOrNull { ShareCode.findIn(it) }?.let { vm.receiveShare(it) }
    }

    override fun onStart() { super.onStart(); SharedPlayer.onAppStarted() }

    /**
     * SharedPlayer is told before super.onStop runs, the reverse of the order in onStart.
     */
    override fun onStop() { SharedPlayer.onAppStopped(); super.onStop() }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture needs API 26, the setting turned on and the player as the current
        // screen; runCatching covers activities that reject the request.
        if (vm.pipEnabled && vm.screen is Screen.Play && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The view model holds the flag so composables can react to the smaller window.
        vm.inPip = isInPictureInPictureMode
    }
}

/** The root: the current screen (the one under the player stays composed), dialogs and messages. */
@Composable
private fun App(vm: IptvViewModel, onExit: () -> Unit) {
    var askExit by remember { mutableStateOf(false) }
    // Read only on first composition; later writes to storage do not reach this state.
    var crash by remember { mutableStateOf(vm.storage.text("crash")) }
    // Back pops a screen while more than one is on the stack; at the root it opens the exit prompt
    // instead.
    BackHandler { if (vm.backStack.size > 1) vm.back() else askExit = true }
    val density = LocalDensity.current
    // uiScale 0, 1 and 2 map to 0.85, 1 and 1.15; a stored 5 is coerced to 2, giving 1.15.
    val scale = listOf(0.85f, 1f, 1.15f)[vm.uiScale.coerceIn(0, 2)]
    // Only density is multiplied and fontScale is kept, so dp and sp sizes both scale by the same
    // factor.
    CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) {
        Box(Modifier.fillMaxSize().background(ink)) {
            val screen = vm.screen
            // The screen under the player keeps its place in the tree, so it is not rebuilt when
            // the player opens or closes.
            val below = if (screen is Screen.Play) vm.backStack.getOrNull(vm.backStack.lastIndex - 1) else null
            // The hidden modifier applies only when a screen sits beneath the player; otherwise
            // the box is laid out normally.
            Box(if (below != null) Modifier.fillMaxSize().hiddenUnderPlayer() else Modifier.fillMaxSize()) {
                ScreenContent(vm, below ?: screen)
            }
            // Drawn after the content box, so the player covers the screen beneath it.
            if (screen is Screen.Play) PlayerScreen(vm, screen)
            // The splash appears only while loading with an empty library, so refreshing an
            // existing library does not cover it.
            if (vm.loading && vm.library.isEmpty) LoadingSplash()
            vm.message?.let { text ->
                Text(
                    text, color = paper,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)
                        .background(inkRaised, RoundedCornerShape(12.dp)).padding(horizontal = 18.dp, vertical = 10.dp)
                )
                // Keyed on the text, so a different message restarts the 3.5 s timer, while the
                // same text posted again does not.
                LaunchedEffect(text) { delay(3500); vm.message = null }
            }
        }
        if (askExit) ExitDialog(onYes = onExit, onNo = { askExit = false })
        // Writing an empty string clears the report, so it does not show again on the next launch.
        if (crash.isNotEmpty()) CrashDialog(crash) { vm.storage.setText("crash", ""); crash = "" }
    }
}

@Composable
private fun ScreenContent(vm: IptvViewModel, screen: Screen) {
    when (screen) {
        Screen.Playlists -> PlaylistsScreen(vm)
        Screen.AddPlaylist -> AddPlaylistScreen(vm)
        is Screen.EditPlaylist -> AddPlaylistScreen(vm, editing = screen.playlist)
        is Screen.Browse -> if (screen.type == ContentType.LIVE) LiveScreen(vm) else VodScreen(vm, screen.type)
        is Screen.Episodes -> EpisodesScreen(vm, screen.show)
        is Screen.Play -> PlayerScreen(vm, screen)
        // These screens are plain objects and take no arguments beyond the view model.
        Screen.Home -> HomeScreen(vm)
        Screen.Search -> SearchScreen(vm)
        Screen.Settings -> SettingsScreen(vm)
        Screen.Account -> AccountScreen(vm)
        Screen.CatchUp -> CatchUpScreen(vm)
    }
}
