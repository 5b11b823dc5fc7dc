/*
 * Compose screen for adding or editing a playlist of one of three kinds: an M3U link, an Xtream
 * login, or an M3U file on the device. The form's fields live in remembered state keyed on the
 * playlist being edited. A setup code can fill the form from three places: the view model's
 * incoming share, a clipboard offer, or the paste button. On boxes without a touchscreen, a QR
 * dialog lets a phone send the details instead. Every path ends in submit, which updates the
 * edited playlist or adds a new one. PhoneLinkDialog starts its PhoneLink on a background thread,
 * posts the address back to the main thread, and stops the link when the dialog leaves
 * composition.
 */
package com.example.iptvplayer

import android.graphics.Bitmap
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.concurrent.thread
import kotlinx.coroutines.delay

/**
 * A null editing means a new playlist; a non-null one seeds the form and makes every submit an
 * update of that playlist.
 */
// Overwrites all five fields, even with blank values, and records the login for the banner.
// pendingSupport becomes null only when both support values are blank; a blank name with a
// number "123" gives ("" to "123").
internal fun useShare(
    vm: IptvViewModel,
    kind: MutableState<PlaylistKind>,
    name: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    fromShare: MutableState<SharedLogin?>,
    login: SharedLogin,
) {
    kind.value = if (login.kind == "M3U_URL") PlaylistKind.M3U_URL else PlaylistKind.XTREAM
    name.value = login.name
    url.value = login.server
    username.value = login.user
    password.value = login.pass
    fromShare.value = login
    vm.pendingSupport = if (login.supportName.isBlank() && login.supportWa.isBlank())
        null else (login.supportName to login.supportWa)
}

// The paste button: fills the form from a setup code on the clipboard, or says none was found.
@Suppress("UNCHECKED_CAST")
internal fun pasteFromClipboard(
    vm: IptvViewModel,
    clipboard: ClipboardManager,
    context: Context,
    kind: MutableState<*>,
    name: MutableState<*>,
    url: MutableState<*>,
    username: MutableState<*>,
    password: MutableState<*>,
    fromShare: MutableState<*>,
) {
    val text = try {
        clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
    } catch (_: Throwable) { null }
    ShareCode.findIn(text)?.let {
        useShare(
            vm, kind as MutableState<PlaylistKind>, name as MutableState<String>, url as MutableState<String>,
            username as MutableState<String>, password as MutableState<String>, fromShare as MutableState<SharedLogin?>, it,
        )
    } ?: run { vm.message = "No setup code found. Copy the whole message with the code first." }
}

@Composable
fun AddPlaylistScreen(vm: IptvViewModel, editing: Playlist? = null) {
    val context = LocalContext.current
    // Keying on editing resets these fields when a different playlist is opened, while
    // showPhoneLink and showPass below survive that change.
    val kindState = remember(editing) { mutableStateOf(editing?.kind ?: PlaylistKind.M3U_URL) }
    var kind by kindState
    val nameState = remember(editing) { mutableStateOf(editing?.name ?: "") }
    var name by nameState
    // A file playlist keeps its document URI in url, which no text field shows, so the field
    // starts empty; "Save name" sends editing's stored url directly instead.
    val urlState = remember(editing) {
        mutableStateOf(
            if (editing != null && editing.kind != PlaylistKind.M3U_FILE) editing.url else ""
        )
    }
    var url by urlState
    val usernameState = remember(editing) { mutableStateOf(editing?.username ?: "") }
    var username by usernameState
    val passwordState = remember(editing) { mutableStateOf(editing?.password ?: "") }
    var password by passwordState
    var showPhoneLink by remember { mutableStateOf(false) }
    var showPass by remember { mutableStateOf(false) }

    // On TV-only boxes (no touchscreen) hide the clipboard paste shortcut.
    val noTouch = remember {
        // Checked once for the life of the screen; it picks between the paste button on touch
        // devices and the "Link with phone" button on TV boxes.
        !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    if (showPhoneLink) {
        // Any kind string other than "M3U_URL" becomes XTREAM. A blank name from the phone leaves
        // a typed name in place. This path does not set fromShare, so no setup-code banner
        // appears.
        PhoneLinkDialog(
            onClose = { showPhoneLink = false },
            onData = { k, n, u, us, pw ->
                kind = if (k == "M3U_URL") PlaylistKind.M3U_URL else PlaylistKind.XTREAM
                if (n.isNotBlank()) name = n
                url = u; username = us; password = pw
                showPhoneLink = false
                vm.message = "Received from your phone. Check the details, then press " +
                    if (kind == PlaylistKind.XTREAM) "Log in." else "Add playlist."
            }
        )
    }
    // The setup code that filled the form, if any (drives the support-details banner).
    val fromShareState = remember { mutableStateOf<SharedLogin?>(null) }
    var fromShare by fromShareState
    // A setup code found on the clipboard but not applied yet; it is only
    // looked for once, when the screen is first shown.
    var copied by remember { mutableStateOf<SharedLogin?>(null) }

    fun use(login: SharedLogin) = useShare(vm, kindState, nameState, urlState, usernameState, passwordState, fromShareState, login)

    // A setup code handed over through the view model.
    LaunchedEffect(vm.incomingShare) {
        // Clearing incomingShare reruns the effect with null, which does nothing, so one
        // handed-over code is applied only once.
        vm.incomingShare?.let { use(it); vm.incomingShare = null }
    }

    val clipboard = remember {
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    // Returns the first clip item as text, or null when there is no clip or any exception is
    // thrown while reading it.
    fun clip(): String? = try {
        clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
    } catch (_: Throwable) { null }

    // Look for a setup code on the clipboard once, without filling the form.
    LaunchedEffect(Unit) {
        // Skipped when editing or when a code already came through the view model, so the
        // clipboard never competes with either.
        if (editing == null && vm.incomingShare == null) {
            delay(300)
            val found = ShareCode.findIn(clip())
            // If the paste button filled the form during the wait, fromShare is set and no offer
            // is shown.
            copied = if (found != null && fromShare == null) found else null
        }
    }

    // The picker gives a null URI when cancelled, and then nothing happens. Otherwise the playlist
    // is submitted at once with the name typed so far, so the name must be entered before a file
    // is chosen.
    val importFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let {
            // Persisting read permission lets the URI be read again after this screen is gone; if
            // the provider refuses, the exception is ignored and the submit still goes ahead.
            try {
                context.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: SecurityException) {
                // The source provider may not support persisted permissions.
            }
            submit(editing, vm, name, PlaylistKind.M3U_FILE, it.toString())
        }
    }

    Box(Modifier.fillMaxSize().background(ink).safeDrawingPadding().padding(14.dp), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 600.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A back arrow is offered only when there is an earlier screen on the back stack;
            // otherwise a plain first-run heading is shown.
            if (vm.backStack.size > 1) {
                ScreenTitle(if (editing != null) "Edit playlist" else "Add playlist", { vm.back() })
            } else {
                Text("Add your playlist", color = paper, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(6.dp))
            Text("Choose how your IPTV provider gave you access.", color = muted)
            Spacer(Modifier.height(16.dp))

            // Offer a setup code found on the clipboard; it is only applied
            // when the user picks it.
            copied?.let { found ->
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = inkRaised,
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text("A setup code was found on the clipboard.", color = paper)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Applying the code also clears copied, so the offer disappears and
                            // cannot be applied again.
                            Button(onClick = { use(found); copied = null }) { Text("Use this setup code") }
                            TextButton(onClick = { copied = null }) { Text("Dismiss") }
                        }
                    }
                }
            }

            // Banner once a setup code has filled the form (all platforms).
            fromShare?.let { login ->
                val who = buildList {
                    if (login.supportName.isNotBlank()) add(login.supportName)
                    if (login.supportWa.isNotBlank()) add("WhatsApp ${login.supportWa}")
                }
                Text(
                    "Filled in from your setup code" +
                        if (login.kind == "XTREAM") ". Press Log in." else ". Press Add playlist.",
                    color = seriesTeal, fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                if (who.isNotEmpty()) {
                    Text("Support: " + who.joinToString(" · "), color = muted, fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 12.dp))
                }
            }

            // Manual paste shortcut on touch devices.
            if (!noTouch) {
                // Hidden while editing and once a setup code has filled the form. A failed search
                // reports through vm.message instead of changing the fields.
                if (editing == null && fromShare == null) {
                    TextButton(onClick = {
                        PasteFromClipboardAction(vm, clipboard, context, kindState, nameState, urlState, usernameState, passwordState, fromShareState)()
                    }) { Text("Paste setup code") }
                }
            } else {
                // Only shown on devices without a touchscreen, where it opens PhoneLinkDialog.
                OutlinedButton(
                    onClick = { showPhoneLink = true },
                    modifier = Modifier.padding(bottom = 12.dp).tvFocusable(RoundedCornerShape(50), 1.05f),
                ) {
                    Text("Link with phone")
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Switching kind keeps url, username and password as they are, so a link typed
                // under M3U stays in the server field after switching to Xtream.
                PlaylistKind.entries.forEach { k ->
                    FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(k.label) }, modifier = Modifier.tvFocusable(RoundedCornerShape(8.dp), 1.08f))
                }
            }
            Spacer(Modifier.height(16.dp))

            FormField("Playlist name (optional)", name, { name = it }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))

            when (kind) {
                PlaylistKind.M3U_URL -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The M3U link field shares the url state with the Xtream server field.
                    FormField("M3U link", url, { url = it }, placeholder = "http://example.com/playlist.m3u", keyboardType = KeyboardType.Uri, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(12.dp))
                    // Only the url is sent; username and password fall back to "" even if they
                    // were filled under Xtream. The button is disabled while loading, which blocks
                    // a second submit.
                    Button(onClick = { submit(editing, vm, name, kind, url) }, enabled = !vm.loading, modifier = Modifier.padding(top = 16.dp).height(46.dp).tvFocusable(RoundedCornerShape(50), 1.06f)) {
                        Text(if (editing != null) "Save changes" else "Add playlist")
                    }
                }
                PlaylistKind.XTREAM -> {
                    FormField("Server address", url, { url = it }, placeholder = "http://server.com:8080", keyboardType = KeyboardType.Uri, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    FormField("Username", username, { username = it }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        FormField("Password", password, { password = it }, isPassword = true, showPassword = showPass, modifier = Modifier.weight(1f))
                        // Toggles whether the password field shows its text; the icon and its
                        // description follow the same flag.
                        IconButton(onClick = { showPass = !showPass }, modifier = Modifier.padding(start = 6.dp, top = 16.dp).tvFocusable(CircleShape, 1.1f)) {
                            Icon(
                                imageVector = if (showPass) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                contentDescription = if (showPass) "Hide password" else "Show password",
                                tint = paper,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // The Xtream submit sends all three credentials along with the server
                        // address in url.
                        Button(onClick = { submit(editing, vm, name, kind, url, username, password) }, enabled = !vm.loading, modifier = Modifier.padding(top = 16.dp).height(46.dp).tvFocusable(RoundedCornerShape(50), 1.06f)) {
                            Text(if (editing != null) "Save changes" else "Log in")
                        }
                    }
                }
                PlaylistKind.M3U_FILE -> {
                    Text("Pick an .m3u or .m3u8 file saved on this device.", color = muted)
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The picker is opened for every file type and does not filter to .m3u or
                    // .m3u8 files.
                    Button(
                        onClick = { importFile.launch(arrayOf("*/*")) },
                        enabled = !vm.loading,
                        modifier = Modifier.tvFocusable(RoundedCornerShape(50), 1.06f),
                    ) {
                        Text(if (editing?.kind == PlaylistKind.M3U_FILE) "Choose another file" else "Choose file")
                    }
                    // Offered only when editing a file playlist. It resubmits the stored URI with
                    // the new name without reopening the picker.
                    if (editing?.kind == PlaylistKind.M3U_FILE) {
                        OutlinedButton(
                            onClick = { submit(editing, vm, name, PlaylistKind.M3U_FILE, editing.url) },
                            enabled = !vm.loading,
                            modifier = Modifier.tvFocusable(RoundedCornerShape(50), 1.06f),
                        ) { Text("Save name") }
                    }
                    }
                }
            }
            // Loading and error both come from the view model, so they reflect the latest add or
            // update call from any of the submit buttons.
            if (vm.loading) {
                Text("Loading playlist…", color = muted, modifier = Modifier.padding(top = 14.dp))
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 6.dp))
            }
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 14.dp)) }
        }
    }
}

/**
 * Chooses the view model call by whether a playlist is being edited. The original playlist is
 * passed so the update can target it.
 */
private fun submit(playlist: Playlist?, model: IptvViewModel, name: String, kind: PlaylistKind, url: String, username: String = "", password: String = "") {
    if (playlist != null) {
        model.updatePlaylist(playlist, name, kind, url, username, password)
    } else {
        model.addPlaylist(name, kind, url, username, password)
    }
}

/**
 * "Link with phone": shows a QR code with the address of a [PhoneLink] so a
 * phone on the same network can send the playlist details; [onData] receives
 * them once the phone submits them.
 */
@Composable
fun PhoneLinkDialog(
    onClose: () -> Unit,
    onData: (String, String, String, String, String) -> Unit,
) {
    // Created once per dialog. Its callback forwards to the onData captured in this first
    // composition.
    val link = remember {
        PhoneLink { k, n, u, us, pw -> onData(k, n, u, us, pw) }
    }
    // Stays null until the link has started. The QR image and the address text are blank until
    // then.
    var address by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }

    // Starting the link runs on a daemon thread so it does not block the UI. The result is posted
    // to the main looper before the state is set. Disposing the dialog stops the link, whatever
    // the thread has reached.
    DisposableEffect(Unit) {
        val handler = Handler(Looper.getMainLooper())
        thread(isDaemon = true) {
            // A throw is treated like a null address, and a null address marks the dialog as
            // failed.
            val started = try { link.start() } catch (_: Throwable) { null }
            handler.post { address = started; failed = started == null }
        }
        onDispose { link.stop() }
    }

    // Rebuilt only when the address changes. The 480×480 bit matrix is copied pixel by pixel into
    // a black-and-white bitmap, then shown at 200 dp.
    val qr = remember(address) {
        address?.let { text ->
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480)
            val b = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
            for (x in 0 until m.width) for (y in 0 until m.height) {
                b.setPixel(x, y, if (m.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
            b.asImageBitmap()
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose, modifier = Modifier.tvFocusable(RoundedCornerShape(50), 1.05f)) { Text("Close") } },
        title = { Text("Link with phone") },
        text = {
            when {
                // Unless start failed, the steps are shown even before an address arrives; the QR
                // and address are simply absent until then.
                failed -> Text("This TV box is not connected to a network.")
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    if (qr != null) {
                        Image(qr, contentDescription = "QR code", modifier = Modifier.size(200.dp))
                    }
                    Spacer(Modifier.width(20.dp))
                    Column {
                        Text("1. Connect your phone to the same Wi-Fi as this TV box.", fontSize = 13.sp)
                        Text("2. Scan this code with the phone camera.", fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                        Text("3. Type your playlist details on the phone and press Send.", fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                        // The address is also shown as text below the QR code, in the focus-ring
                        // colour.
                        Text(address ?: "", color = focusRing, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                        Text("Waiting for your phone…", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        },
    )
}
