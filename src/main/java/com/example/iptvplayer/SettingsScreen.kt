/*
 * Shows the settings page and owns every dialog it can open. Each dialog's visibility is a
 * remembered MutableState that is handed to SettingsContent, where the tiles set it, and read
 * again below, where the matching dialog is composed while the state is true or non-null.
 * PIN-guarded tiles go through withPin: the action string left in pinAction opens the right dialog
 * once vm.checkPin accepts the entry. Seller mode runs as a small state machine in sellerFlow,
 * entered from AboutDialog by quick taps on Version. Send to TV starts a TvShare off the main
 * thread and shows either a code or an error.
 */
package com.example.iptvplayer

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Short labels for the auto-update choice. Index i here must mean the same choice as index i in
 * AUTO_UPDATE_LONG, because the dialog saves the list index as the setting value.
 */
internal val AUTO_UPDATE_SHORT = listOf("Every start", "Every hour", "Every day", "Every 2 days")

/**
 * Full labels listed in AutoUpdateDialog. The row index (0 to 3) is the Int passed to
 * vm.changeAutoUpdate.
 */
private val AUTO_UPDATE_LONG = listOf(
    "Update Live TV, movies & series every time StreamBox starts",
    "Update Live TV, movies & series every hour",
    "Update Live TV, movies & series every day",
    "Update Live TV, movies & series every 2 days"
)

// All app settings as tiles on one page, each opening its own dialog.
@Composable
fun SettingsScreen(vm: IptvViewModel) {
    val context = LocalContext.current
    // Read once for the life of this screen. A failed package lookup or a null versionName both
    // become an empty string through orEmpty.
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }

    // --- dialog state ---
    val hideType = remember { mutableStateOf<ContentType?>(null) }
    // A non-null value shows the PIN prompt. The text after "hide-" must be an exact ContentType
    // name, because valueOf throws for any other name.
    val pinAction = remember { mutableStateOf<String?>(null) }  // "lock" | "pin" | "hide-<TYPE>"
    // Each flag shows its dialog while true, and that dialog's close callback sets it back to
    // false.
    val lockDlg = remember { mutableStateOf(false) }
    val pinDlg = remember { mutableStateOf(false) }
    val autoUpdDlg = remember { mutableStateOf(false) }
    val aboutDlg = remember { mutableStateOf(false) }
    val sendDlg = remember { mutableStateOf(false) }
    val shareDlg = remember { mutableStateOf(false) }

    // No touchscreen means a TV box: there is no Send to TV or seller mode there.
    val isTv = remember { !context.packageManager.hasSystemFeature("android.hardware.touchscreen") }
    // Always false on a TV, even when storage says true. The local copy mirrors storage so the
    // tiles recompose as soon as seller mode is switched.
    val sellerOn = remember { mutableStateOf(!isTv && vm.storage.sellerMode) }
    // seller-mode flow: null, "unlock" (PIN), "menu", "old", "new"
    val sellerFlow = remember { mutableStateOf<String?>(null) }

    // Puts focus on the first tile once the page is shown.
    val initialFocus = remember { FocusRequester() }
    // The short delay gives the tiles time to be laid out before focus is requested. runCatching
    // keeps a request on a requester that is not attached yet from crashing the screen.
    LaunchedEffect(Unit) { delay(150); runCatching { initialFocus.requestFocus() } }

    Frame(vm, RailTarget.SETTINGS, "Settings") {
        // All shared states are passed in, so a tile click flips the same state that the dialogs
        // below read.
        with(SettingsContent(vm, context, isTv, initialFocus, sendDlg, sellerOn, shareDlg, sellerFlow, lockDlg, pinAction, pinDlg, hideType, autoUpdDlg, aboutDlg, version)) { Content() }
    }

    // ---------- dialogs ----------

    pinAction.value?.let { act ->
        PinDialog("Enter PIN", { pinAction.value = null }) { p ->
            val ok = vm.checkPin(p)
            // On a correct PIN the prompt closes and the stored action opens its dialog. For
            // example, "hide-MOVIE" sets hideType to ContentType.MOVIE, which opens the movie hide
            // dialog. On a wrong PIN nothing changes and pinAction stays set.
            if (ok) {
                pinAction.value = null
                when {
                    act == "lock" -> lockDlg.value = true
                    act == "pin" -> pinDlg.value = true
                    act.startsWith("hide-") -> hideType.value = ContentType.valueOf(act.removePrefix("hide-"))
                }
            }
            // The check result is the lambda's value and is handed back to PinDialog.
            ok
        }
    }

    // Lists the groups of every type. Each checkbox change goes straight to vm.setGroupLocked with
    // no Save step, and the checked state is read from vm.lockedGroups.
    if (lockDlg.value) GroupToggleDialog("Locked categories", "Locked categories need the PIN to open.", vm.allGroups(), vm.lockedGroups, { g, on -> vm.setGroupLocked(g, on) }) { lockDlg.value = false }
    hideType.value?.let { t ->
        val title = when (t) {
            // Any type other than LIVE and MOVIE gets the series title.
            ContentType.LIVE -> "Hide Live TV categories"
            ContentType.MOVIE -> "Hide movie categories"
            else -> "Hide series categories"
        }
        // Only the groups of type t are listed, but they are checked against the single
        // hiddenGroups set.
        GroupToggleDialog(title, "Hidden categories disappear from lists, Home and Search.", vm.allGroupsFor(t), vm.hiddenGroups, { g, on -> vm.setGroupHidden(g, on) }) { hideType.value = null }
    }
    // The tap hook is passed only on touch devices with seller mode off; otherwise it is null and
    // the Version row is not clickable. When it fires, it closes About and opens the seller PIN
    // prompt.
    if (aboutDlg.value) AboutDialog(
        { aboutDlg.value = false },
        if (!isTv && !sellerOn.value) { { aboutDlg.value = false; sellerFlow.value = "unlock" } } else null
    )

    // Seller mode: a PIN prompt to turn sharing on for this device, and a small
    // menu to turn it off again or change the seller PIN.
    when (sellerFlow.value) {
        "unlock" -> PinDialog(
            "Seller mode: enter the seller PIN",
            { sellerFlow.value = null },
            { entered ->
                val ok = entered == vm.storage.sellerPin
                // A correct seller PIN is saved to storage and mirrored into sellerOn, so Share
                // playlist appears without leaving the page.
                if (ok) {
                    vm.storage.sellerMode = true
                    sellerOn.value = true
                    sellerFlow.value = null
                    vm.message = "Seller mode is on. Share playlist is in Settings."
                }
                // The result is returned to PinDialog, as in the app PIN prompt above.
                ok
            }
        )
        "menu" -> AlertDialog(
            onDismissRequest = { sellerFlow.value = null },
            confirmButton = { TextButton(onClick = { sellerFlow.value = "old" }) { Text("Set up") } },
            dismissButton = {
                Row {
                    // Clears both the stored flag and the local mirror, then ends the flow.
                    TextButton(onClick = { vm.storage.sellerMode = false; sellerOn.value = false; sellerFlow.value = null; vm.message = "Seller mode is off. Share playlist is hidden." }) { Text("Turn off") }
                    TextButton(onClick = { sellerFlow.value = null }) { Text("Done") }
                }
            },
            icon = { Icon(Icons.Filled.Lock, null) },
            title = { Text("Seller mode") },
            text = { Text("On for this device: Share playlist is shown. Customers' devices don't show it unless they know the seller PIN." + if (vm.storage.sellerPin == "2580") "\n\nYou are still using the starting PIN. Please change it." else "") }
        )
        "old" -> PinDialog(
            "Current seller PIN",
            { sellerFlow.value = null },
            { entered ->
                val ok = entered == vm.storage.sellerPin
                // Only the correct current PIN moves on to the new-PIN step. A wrong one leaves
                // the flow at "old".
                if (ok) sellerFlow.value = "new"
                ok
            }
        )
        "new" -> NewPinDialog(
            onDismiss = { sellerFlow.value = null },
            onSave = { newPin ->
                vm.storage.sellerPin = newPin
                sellerFlow.value = null
                vm.message = "Seller PIN changed."
            }
        )
        else -> {}
    }

    if (sendDlg.value) SendToTvDialog(vm) { sendDlg.value = false }
    if (shareDlg.value) SharePlaylistDialog(vm) { shareDlg.value = false }
    // Opens with vm.autoUpdate as the preselected index. Save passes the chosen index and closes
    // the dialog.
    if (autoUpdDlg.value) AutoUpdateDialog(vm.autoUpdate, { autoUpdDlg.value = false }) { v -> vm.changeAutoUpdate(v); autoUpdDlg.value = false }
    // The same NewPinDialog is used for the seller PIN. Here the result goes to vm.changePin
    // instead.
    if (pinDlg.value) NewPinDialog({ pinDlg.value = false }) { np -> vm.changePin(np); pinDlg.value = false }

}

// ---------------------------------------------------------------- Tile

// Runs the action right away when the PIN was already entered, otherwise asks for the PIN first.
internal fun withPin(vm: IptvViewModel, pinFor: MutableState<String?>, act: String, action: () -> Unit) {
    // When the PIN was already entered, action runs directly. Otherwise only act is stored, and
    // after a correct PIN the pinAction handler in SettingsScreen opens the dialog chosen by that
    // string; action itself is not called on that path.
    if (vm.unlocked) action() else pinFor.value = act
}

/**
 * Status text for a sort flag: true means alphabetical, false keeps the playlist's own order.
 */
internal fun az(aToZ: Boolean) = if (aToZ) "A to Z" else "Playlist order"

// Number of categories of this type that are hidden right now.
internal fun hiddenCount(vm: IptvViewModel, t: ContentType) = ListCache.get(vm, "allGroups:$t") { vm.allGroupsFor(t) }.count { it in vm.hiddenGroups }

// one settings tile: icon, title and an optional status line; the whole row is clickable
@Composable fun Tile(icon: ImageVector, title: String, desc: String?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One rounded shape is used for focus, background and border so they line up. The fixed 50 dp
    // height leaves room for one title line and one status line, each ellipsized.
    Row(modifier.fillMaxWidth().height(50.dp).tvFocusable(RoundedCornerShape(10.dp), 1.03f, true).clickable(onClick = onClick).background(Color(0x44000000), RoundedCornerShape(10.dp)).border(1.dp, inkLine, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = seriesTeal)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text the width left after the icon, so long titles are cut with an
        // ellipsis instead of stretching the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = paper, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (desc != null) Text(desc, color = muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ---------------------------------------------------------------- dialogs

// Same dialog for locking and hiding: every category with a checkbox.
@Composable
private fun GroupToggleDialog(title: String, note: String, groups: List<String>, on: Set<String>, onToggle: (String, Boolean) -> Unit, onClose: () -> Unit) {
    // The dialog keeps no copy of the selection. Checked states come from on, so they change only
    // when the caller's set changes after onToggle.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Done") } },
        title = { Text(title) },
        text = {
            Column {
                Text(note, color = muted, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // The list is capped at 380 dp and scrolls beyond that, so long category lists
                // keep the Done button on screen.
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    for (g in groups) {
                        Row(
                            Modifier.fillMaxWidth()
                                .tvFocusable(RoundedCornerShape(8.dp), 1f, focusColor = focusRing.copy(alpha = 0.28f))
                                .clickable { onToggle(g, g !in on) }
                                .padding(8.dp, 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Clicking the box reports its own new value, which matches what a
                            // click on the row computes.
                            Checkbox(checked = g in on, onCheckedChange = { onToggle(g, it) })
                            Text(g, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    )
}

@Composable
private fun NewPinDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var a by remember { mutableStateOf("") }
    var b by remember { mutableStateOf("") }
    // Save is enabled only for at least 4 digits with both fields equal. For example,
    // "1234"/"1234" passes, while "123"/"123" and "12345"/"1234" do not.
    val valid = a.length >= 4 && a == b
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(a) }, enabled = valid) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Change PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields are built from one pair list. Index i decides which state an edit
                // writes to: 0 writes a, 1 writes b.
                listOf("New PIN (4\u20138 digits)" to a, "Repeat new PIN" to b).forEachIndexed { i, (label, value) ->
                    OutlinedTextField(
                        value = value,
                        // digits only, at most 8
                        onValueChange = { v -> if (v.length <= 8 && v.all { it.isDigit() }) { if (i == 0) a = v else b = v } },
                        label = { Text(label) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                }
                // The mismatch hint waits until the second field has text, so no error shows while
                // the first field is being typed.
                if (b.isNotEmpty() && a != b) Text("The two PINs do not match.", color = MaterialTheme.colorScheme.error)
            }
        }
    )
}

@Composable
private fun AutoUpdateDialog(current: Int, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    // Starts at the saved index. Because remember has no key, a later change to current does not
    // reset the pick while the dialog is open.
    var pick by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(pick) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Auto-update") },
        text = {
            Column {
                AUTO_UPDATE_LONG.forEachIndexed { i, label ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 2.dp)
                            .tvFocusable(RoundedCornerShape(8.dp), 1f, focusColor = focusRing.copy(alpha = 0.28f))
                            .clickable { pick = i }
                            .padding(8.dp, 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(label, Modifier.weight(1f), fontSize = 13.sp)
                        // The checkbox only displays the state; the row click sets pick. Since one
                        // index is picked at a time, the boxes act like radio buttons.
                        Checkbox(checked = pick == i, onCheckedChange = null)
                    }
                }
            }
        }
    )
}

@Composable
private fun SendToTvDialog(vm: IptvViewModel, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // local M3U files can't be handed over
    val choices = remember(vm.playlists) { vm.playlists.filter { it.kind != PlaylistKind.M3U_FILE } }
    // Preselects the active playlist when it can be sent, otherwise the first choice, or null when
    // there are none.
    var picked by remember { mutableStateOf(choices.firstOrNull { it.id == vm.active?.id } ?: choices.firstOrNull()) }
    var share by remember { mutableStateOf<TvShare?>(null) }
    var code by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Stops any running share when the dialog leaves the screen.
    DisposableEffect(Unit) { onDispose { share?.stop() } }

    // Each call stops the previous attempt and starts a new TvShare. The callbacks and the
    // coroutine all check share === s, so late events from a replaced attempt are ignored.
    fun send() {
        val p = picked ?: return
        problem = null
        sent = false
        share?.stop()
        // Declared before it is assigned so the callbacks can refer to the TvShare they belong to.
        lateinit var s: TvShare
        s = TvShare(
            ctx.applicationContext,
            p,
            { if (share === s) sent = true },
            { why -> if (share === s && !sent) { problem = why; code = null } }
        )
        share = s
        scope.launch {
            // start runs on the IO dispatcher. Its result is either a code or an error text
            // prefixed with "!"; for example "!xyz" shows the error "xyz" and clears any code.
            val r = withContext(Dispatchers.IO) { s.start() }
            // a newer attempt replaced this one
            if (share !== s) return@launch
            // a leading "!" marks an error message instead of a code
            if (r.startsWith("!")) { problem = r.drop(1); code = null } else code = r
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (!sent && choices.isNotEmpty()) {
                // Before a code exists the button shows "Show code"; after that it becomes "Try
                // again" and starts a fresh attempt. Once sent, or when nothing can be sent, only
                // Done remains.
                if (code == null) TextButton(onClick = { send() }, enabled = picked != null) { Text("Show code") }
                else TextButton(onClick = { send() }) { Text("Try again") }
            } else {
                TextButton(onClick = onClose) { Text("Done") }
            }
        },
        dismissButton = { if (!sent && choices.isNotEmpty()) TextButton(onClick = onClose) { Text("Close") } },
        icon = { Icon(Icons.Filled.Tv, null) },
        title = { Text(if (sent) "Sent to your TV" else "Send playlist to TV") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty choice list is checked before sent, so it takes precedence.
                when {
                    choices.isEmpty() -> Text("No playlist here can be sent to a TV.")
                    sent -> Text("Your TV has the playlist.")
                    else -> {
                        for (p in choices) {
                            Row(Modifier.fillMaxWidth().clickable { picked = p }, verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = picked?.id == p.id, onCheckedChange = null)
                                Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // TvShare.pretty formats the code for display.
                        code?.let { Text(TvShare.pretty(it), fontSize = 28.sp, fontWeight = FontWeight.SemiBold) }
                        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    )
}

// Tapping "Version" seven times in a row (each within 1.5 s) calls onSellerTaps.
@Composable
private fun AboutDialog(onClose: () -> Unit, onSellerTaps: (() -> Unit)? = null) {
    val context = LocalContext.current
    var taps by remember { mutableStateOf(0) }
    // Time of the previous Version tap in milliseconds. Starting at 0 makes the first tap count as
    // 1.
    var lastTap by remember { mutableStateOf(0L) }
    val version = remember {
        // Falls back to "3.0" if the lookup fails or versionName is null.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "3.0"
    }
    val rows = listOf(
        "Version" to version,
        "Build" to "10 Dec 2026, 12:47",
        "Made by" to "Northwind Media",
        "Device" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "Android" to Build.VERSION.RELEASE,
        "Problem reports" to "Automatic, after an unexpected close"
    )
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        icon = { Text("\uD83C\uDFAC") },
        title = { Text("Streambox (Pro · App Format)") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for ((label, value) in rows) {
                    // Only the Version row gets a click handler, and only when onSellerTaps is
                    // given. indication = null means the tap shows no ripple.
                    val tap = if (label == "Version" && onSellerTaps != null) {
                        Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                            val now = System.currentTimeMillis()
                            // Taps less than 1.5 s apart add to the count, and a longer gap
                            // restarts at 1. For example, taps at 0, 1.0 and 2.2 s count 1, 2 and
                            // 3, while a next tap at 4.0 s counts 1 again.
                            taps = if (now - lastTap < 1500L) taps + 1 else 1
                            lastTap = now
                            // The counter is reset before the callback, so further taps start a
                            // new count.
                            if (taps >= 7) {
                                taps = 0
                                onSellerTaps()
                            }
                        }
                    } else Modifier
                    Row(Modifier.fillMaxWidth().then(tap).padding(vertical = 5.dp)) {
                        Text(label, Modifier.width(120.dp), color = muted, fontSize = 13.sp)
                        Text(value, Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    )
}
