/*
 * A Compose dialog collects a customer's server address, username and password, which can be
 * typed, taken from an M3U link on the clipboard or picked from earlier entries, and turns them
 * into a message to copy or send. Every form value lives in a remembered MutableState created in
 * SharePlaylistDialog. Those holders are passed by reference to copyMessage and sendMessage, and
 * both call currentLogin first. currentLogin validates the form, sets the error state, saves the
 * support details, link page and last server, and puts the login at the front of the saved list.
 * openSupportChat is a separate entry point that opens a chat link for a support number.
 */
package com.example.iptvplayer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dialog for sharing a customer's login as a message. Keeps the most recent
 * shared logins so they can be sent again with a tap.
 */
@Composable fun SharePlaylistDialog(vm: IptvViewModel, onClose: () -> Unit) {
    // The context is used to look up the clipboard, to coerce clip items to text and to start
    // share and chat activities.
    val ctx = LocalContext.current
    val storage = vm.storage

    // These values are read from storage once, when the dialog is first composed. A later storage
    // write does not refresh them while the dialog stays open.
    val supportName = remember { mutableStateOf(storage.text("supportName")) }
    val supportWa = remember { mutableStateOf(storage.text("supportWa")) }
    val sharePage = remember { mutableStateOf(storage.text("sharePage")) }
    // The customer name, username and password start empty on each opening. Only the server is
    // prefilled, from the lastServer value that currentLogin writes.
    val customerName = remember { mutableStateOf("") }
    val server = remember { mutableStateOf(storage.text("lastServer")) }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    // Deleting or sharing updates this state and storage together, so the list on screen matches
    // the saved list.
    val customers = remember { mutableStateOf(storage.sharedLogins()) }
    // Null hides the error line. Both the clipboard button and currentLogin write this value.
    val error = remember { mutableStateOf<String?>(null) }
    // Show the support details fields only when none are saved yet.
    val showSetup = remember { mutableStateOf(supportName.value.isBlank() && supportWa.value.isBlank()) }
    // The flag defaults to true when it has never been set.
    val includeText = remember { mutableStateOf(storage.flag("shareAsText", true)) }
    // The clipboard service is looked up once and reused for reading and writing.
    val clipboard = remember { ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    // Dismissing the dialog calls onClose, the same as Close. Nothing typed is saved unless Copy,
    // Send or WhatsApp passed validation.
    AlertDialog(
        onDismissRequest = onClose,
        icon = { Icon(Icons.Filled.Share, contentDescription = null) },
        title = { Text("Share playlist with a customer", fontWeight = FontWeight.SemiBold, fontSize = 18.sp) },
        text = {
            // The content scrolls so it never gets taller than the screen.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Send a customer's login. Their StreamBox fills it in from the link or setup code.",
                    color = muted, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))

                FormField("Customer name (shown as the playlist name)", customerName.value,
                    { customerName.value = it }, placeholder = "Jordan – Living room",
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                FormField("Server address", server.value, { server.value = it },
                    placeholder = "http://server.com:8080", keyboardType = KeyboardType.Uri,
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                FormField("Username", user.value, { user.value = it }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                FormField("Password", pass.value, { pass.value = it }, modifier = Modifier.fillMaxWidth())

                // Lift a ready-made M3U link straight from the clipboard.
                TextButton(onClick = {
                    val link = readClipboard(clipboard, ctx)
                        .let { Regex("https?://\\S+").findAll(it).mapNotNull { m -> ShareCode.fromM3uLink(m.value) }.firstOrNull() }
                    if (link != null) { server.value = link.first; user.value = link.second; pass.value = link.third; error.value = null }
                    else error.value = "No M3U link found. Copy the customer's M3U link from your panel first."
                }) { Text("Use M3U link on your clipboard") }

                // Plain text helps with typing it in by hand on devices like Samsung TV.
                Row(Modifier.fillMaxWidth().clickable { includeText.value = !includeText.value; storage.setFlag("shareAsText", includeText.value) },
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = includeText.value, onCheckedChange = { includeText.value = it; storage.setFlag("shareAsText", it) })
                    Column {
                        Text("Also include the login as text", fontSize = 14.sp)
                        Text("For typing it in by hand, e.g. on a Samsung TV", color = muted, fontSize = 11.sp)
                    }
                }

                // Only the latest error is shown. A successful clipboard fill, a tap on a recent
                // customer, or passing validation clears it.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

                // Toggles the support details and link page fields.
                TextButton(onClick = { showSetup.value = !showSetup.value }) {
                    Text(if (showSetup.value) "Hide my details" else "My support details and link page…")
                }
                // Edits in these fields reach storage only when currentLogin succeeds.
                if (showSetup.value) {
                    FormField("Your name", supportName.value, { supportName.value = it },
                        modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    FormField("Your WhatsApp number", supportWa.value, { supportWa.value = it },
                        placeholder = "+15550100123", keyboardType = KeyboardType.Phone,
                        modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    FormField("Link page address (optional)", sharePage.value, { sharePage.value = it },
                        placeholder = "https://yourname.github.io/streambox/add.html", keyboardType = KeyboardType.Uri,
                        modifier = Modifier.fillMaxWidth())
                    Text("Without a link page, the message has the setup code only.", color = muted, fontSize = 11.sp)
                }

                if (customers.value.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text("Recent customers (tap to send again)", color = muted, fontSize = 12.sp)
                    // Up to 100 entries are stored but only the first 30 are listed. Older ones
                    // stay saved and cannot be removed here.
                    customers.value.take(30).forEach { c ->
                        Row(Modifier.fillMaxWidth()
                            .clickable {
                                // A tap only fills the form. One of the buttons must still be
                                // pressed to send, which also moves the entry to the front.
                                customerName.value = c.name; server.value = c.server
                                user.value = c.user; pass.value = c.pass; error.value = null
                            }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The username is shown when the stored name is blank.
                                Text(c.name.ifBlank { c.user }, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                Text(c.user, color = muted, fontSize = 11.sp)
                            }
                            // List minus removes the first entry equal to c, and the shortened
                            // list is saved right away.
                            IconButton(onClick = {
                                customers.value = customers.value - c
                                storage.saveSharedLogins(customers.value)
                            }) { Icon(Icons.Filled.Delete, contentDescription = "Remove") }
                        }
                    }
                }
            }
        },
        // Copy, the share sheet, or straight to WhatsApp.
        confirmButton = {
            Row {
                // All three buttons share the same state holders. On a validation failure the
                // error appears and the dialog stays open, and it also stays open after a
                // successful send.
                TextButton(onClick = { copyMessage(clipboard, vm, storage, server, error, user, pass, customerName, supportName, supportWa, sharePage, customers, includeText) }) { Text("Copy") }
                TextButton(onClick = { sendMessage(vm, storage, server, error, user, pass, customerName, supportName, supportWa, sharePage, customers, includeText, ctx, openWhatsApp = false) }) { Text("Send…") }
                Button(onClick = { sendMessage(vm, storage, server, error, user, pass, customerName, supportName, supportWa, sharePage, customers, includeText, ctx, openWhatsApp = true) }) { Text("WhatsApp") }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Close") } }
    )
}

/** Read the clipboard as text; empty if there is nothing or reading fails. */
private fun readClipboard(clipboard: ClipboardManager, ctx: Context): String =
    runCatching { clipboard.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString() }
        .getOrNull().orEmpty()

private fun sendMessage(
    model: IptvViewModel, storage: Storage, server: MutableState<String>, error: MutableState<String?>,
    user: MutableState<String>, pass: MutableState<String>, customerName: MutableState<String>,
    supportName: MutableState<String>, supportWa: MutableState<String>, sharePage: MutableState<String>,
    customers: MutableState<List<SharedLogin>>, includeText: MutableState<Boolean>,
    ctx: Context, openWhatsApp: Boolean
) {
    // Returns early when the form is incomplete; currentLogin has already set the error.
    val login = currentLogin(storage, server, error, user, pass, customerName, supportName, supportWa, sharePage, customers) ?: return
    // The message uses the link page and text flag as they are when the button is pressed.
    val message = ShareCode.message(login, sharePage.value, includeText.value)

    val base = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message)
    if (openWhatsApp) {
        // any stops at the first package whose launch does not throw. If the first package is
        // missing, startActivity throws, runCatching turns that into false, and the second package
        // is tried.
        val opened = listOf("com.whatsapp", "com.whatsapp.w4b").any { pkg ->
            runCatching { ctx.startActivity(Intent(base).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }.getOrDefault(false)
        }
        if (opened) return
        // This notice is set only when neither package could be started, and the code then falls
        // through to the chooser.
        model.message = "WhatsApp isn't installed, so the share menu opens instead."
    }
    // Generic share sheet, so any messaging app can be picked.
    runCatching { ctx.startActivity(Intent.createChooser(base, "Send playlist to customer").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

private fun copyMessage(
    clipboard: ClipboardManager, model: IptvViewModel, storage: Storage, server: MutableState<String>,
    error: MutableState<String?>, user: MutableState<String>, pass: MutableState<String>,
    customerName: MutableState<String>, supportName: MutableState<String>, supportWa: MutableState<String>,
    sharePage: MutableState<String>, customers: MutableState<List<SharedLogin>>, includeText: MutableState<Boolean>
) {
    val login = currentLogin(storage, server, error, user, pass, customerName, supportName, supportWa, sharePage, customers) ?: return
    // The copied text is built the same way as in sendMessage, so copy and send produce identical
    // messages.
    clipboard.setPrimaryClip(ClipData.newPlainText("StreamBox playlist", ShareCode.message(login, sharePage.value, includeText.value)))
    model.message = "Message copied. Paste it into any chat."
}

/**
 * Validate the form, then build — and remember — the login this would share.
 * Returns null and sets the error when the form is incomplete.
 */
private fun currentLogin(
    storage: Storage, server: MutableState<String>, error: MutableState<String?>,
    user: MutableState<String>, pass: MutableState<String>, customerName: MutableState<String>,
    supportName: MutableState<String>, supportWa: MutableState<String>, sharePage: MutableState<String>,
    customers: MutableState<List<SharedLogin>>
): SharedLogin? {
    // The address is trimmed before the check, so an address of only spaces counts as empty.
    val srv = server.value.trim()
    if (srv.isEmpty()) { error.value = "Enter the server address."; return null }
    // These are blank checks only. The values are trimmed when the entry is built below.
    if (user.value.isBlank() || pass.value.isBlank()) {
        error.value = "Enter the customer's username and password."; return null
    }
    // Clears any earlier error once the form is complete.
    error.value = null

    // A blank customer name falls back to the trimmed username. For example, a name of "  " with
    // username " jo " is stored as name "jo" and user "jo".
    val entry = SharedLogin(
        "XTREAM",
        customerName.value.trim().ifBlank { user.value.trim() },
        srv, user.value.trim(), pass.value.trim(),
        supportName.value.trim(), supportWa.value.trim()
    )

    // remember your own details and this customer for next time
    storage.setText("supportName", supportName.value.trim())
    storage.setText("supportWa", supportWa.value.trim())
    storage.setText("sharePage", sharePage.value.trim())
    // Saved so the next opening starts with this server filled in.
    storage.setText("lastServer", srv)
    // Entries are treated as duplicates by server and username only. Sharing (s1, u1) with a new
    // password or name replaces the old (s1, u1) entry, while (s2, u1) is kept.
    val others = ArrayList<SharedLogin>().apply { customers.value.forEach { if (it.server != entry.server || it.user != entry.user) add(it) } }
    // The newest entry goes first and the list is capped at 100, so the oldest entries drop off
    // the end.
    customers.value = (listOf(entry) + others).take(100)
    storage.saveSharedLogins(customers.value)
    return entry
}

/** Open the support chat in WhatsApp for a support number. */
fun openSupportChat(ctx: Context, wa: String) {
    // Nothing happens when ShareCode.waLink returns null, and a failed launch is swallowed.
    val link = ShareCode.waLink(wa) ?: return
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
