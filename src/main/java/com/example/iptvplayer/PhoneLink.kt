/*
 * Runs a minimal HTTP server on the device's LAN so a phone browser can fill in playlist details.
 * start picks a site-local IPv4 address, binds a free port and runs an accept loop that gives each
 * connection its own daemon thread. handle reads the request head and answers 404 unless the path
 * is the token. Otherwise it serves the form, or on POST parses the form body and hands the result
 * to onData through the main-thread Handler. A successful submission schedules stop, which closes
 * the server socket and so ends the accept loop.
 */
package com.example.iptvplayer

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Turns a phone into a keyboard for the TV: starts a tiny web form on a random
 * port and returns its URL. When it's filled in from the phone, the details
 * arrive at [onData] on the main thread.
 */
class PhoneLink(private val onData: (kind: String, name: String, url: String, user: String, pass: String) -> Unit) {

    /**
     * Ten hex characters from a random UUID with its dashes removed; "/token" is the one path
     * handle answers with the form.
     */
    private val token = UUID.randomUUID().toString().replace("-", "").take(10)
    private var server: ServerSocket? = null
    private val main = Handler(Looper.getMainLooper())

    /** Starts listening and returns the URL to show (e.g. http://192.168.1.7:41022/abc). */
    fun start(): String? {
        // Without a site-local IPv4 address no socket is opened and the caller gets null.
        val ip = lanAddress() ?: return null
        // Port 0 lets the OS choose a free port, which localPort then reports for the URL.
        val ss = ServerSocket(0)
        server = ss
        thread(name = "phone-link", isDaemon = true) {
            while (!ss.isClosed) {
                // Closing the socket in stop makes accept throw, which breaks this loop.
                val c = try { ss.accept() } catch (_: Exception) { break }
                // The client socket is closed even when handle throws, and both errors are
                // swallowed.
                thread(isDaemon = true) { runCatching { handle(c) }; runCatching { c.close() } }
            }
        }
        return "http://$ip:${ss.localPort}/$token"
    }

    fun stop() { runCatching { server?.close() }; server = null }

    private fun handle(c: Socket) {
        // A stalled client makes reads throw after 15 s, which ends handle through the runCatching
        // in start.
        c.soTimeout = 15_000
        val input = c.getInputStream()

        // Read the request head (until the blank line).
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val requestLine = lines.first().split(" ")
        val method = requestLine.getOrNull(0) ?: ""
        // The query string is dropped, so "/token?x=1" still matches.
        val path = (requestLine.getOrNull(1) ?: "").substringBefore("?")
        if (path != "/$token") { reply(c, 404, "Not found"); return }

        if (method == "POST") {
            // The header name is matched case-insensitively; a missing or non-numeric length gives
            // 0 and an empty body.
            val len = lines.firstOrNull { it.lowercase().startsWith("content-length:") }
                ?.substringAfter(":")?.trim()?.toIntOrNull() ?: 0
            // At most 20,000 bytes are read. The raw body uses the default charset, and the
            // percent-escapes are decoded as UTF-8 below.
            val body = String(readBytes(input, len.coerceAtMost(20_000)))
            val form = body.split("&").mapNotNull {
                val k = it.substringBefore("=", ""); if (k.isEmpty()) null
                else URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }.toMap()
            val shared = if (form["kind"] == "CODE") ShareCode.findIn(form["code"]) else null
            // An unparsable setup code returns the form with an error and leaves the server
            // running for another try.
            if (form["kind"] == "CODE" && shared == null) {
                reply(c, 200, page(false, "That setup code isn't right. Copy the whole code and try again.")); return
            }
            if (shared != null) {
                main.post { onData(shared.kind, shared.name, shared.server, shared.user, shared.pass) }
            } else {
                // Any kind other than M3U_URL, including a missing one, is treated as XTREAM.
                val kind = if (form["kind"] == "M3U_URL") "M3U_URL" else "XTREAM"
                // The M3U link comes from the "m3u" field and Xtream from "url". Address and user
                // are trimmed; the password is passed as typed.
                val url = ((if (kind == "M3U_URL") form["m3u"] else form["url"]) ?: "").trim()
                main.post { onData(kind, form["name"] ?: "", url, (form["user"] ?: "").trim(), form["pass"] ?: "") }
            }
            reply(c, 200, page(true))
            main.postDelayed({ stop() }, 1_500)   // close once it's been sent
        } else {
            // GET, or any method other than POST, gets the blank form.
            reply(c, 200, page(false))
        }
    }

    private fun readHead(input: InputStream): String? {
        // Holds the last four bytes read, shifted one byte per read; the oldest drops off the top
        // of the Int.
        val buf = ByteArrayOutputStream(); var lastFourBytes = 0
        while (buf.size() < 16_000) {
            val b = input.read(); if (b < 0) return null
            buf.write(b); lastFourBytes = (lastFourBytes shl 8) or b
            // 0x0D0A0D0A is CR LF CR LF, the blank line ending the head. ISO-8859-1 maps each byte
            // to one char.
            if (lastFourBytes == 0x0D0A0D0A) return buf.toString("ISO-8859-1")
        }
        // A head over 16,000 bytes yields null, as does a stream ending before the blank line.
        return null
    }

    // Reads up to n bytes; returns only what actually arrived.
    private fun readBytes(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n); var off = 0
        while (off < n) { val r = input.read(buf, off, n - off); if (r < 0) break; off += r }
        // If the stream ends early, the result is shorter than n.
        return buf.copyOf(off)
    }

    private fun reply(c: Socket, code: Int, html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        // Any code other than 200 is labelled "Not Found".
        val status = if (code == 200) "OK" else "Not Found"
        // Content-Length counts UTF-8 bytes, not characters; "✓" alone adds 3.
        val head = "HTTP/1.1 $code $status\r\nContent-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        val out = c.getOutputStream()
        out.write(head.toByteArray(Charsets.ISO_8859_1)); out.write(bytes); out.flush()
    }

    companion object {
        /** This device's LAN address — what the phone must reach (not the internet). */
        fun lanAddress(): String? = runCatching {
            // Takes the first site-local IPv4 (10/8, 172.16/12, 192.168/16) on an up, non-loopback
            // interface, in enumeration order; any exception yields null.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull()

        /**
         * The radio values XTREAM, M3U_URL and CODE are the strings handle compares against.
         * Script f hides sections by giving them class "x" (display:none).
         */
        private fun page(sent: Boolean, problem: String = ""): String = """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>StreamBox</title><style>body{margin:0;font-family:-apple-system,Roboto,Arial,sans-serif;background:#14171c;color:#EEF0F5;padding:22px}
h1{font-size:22px;margin:4px 0 4px}p{color:#A7B1C8;margin:0 0 18px}label{display:block;font-size:14px;color:#A7B1C8;margin:14px 0 6px}
input{width:100%;box-sizing:border-box;font-size:17px;padding:13px;border-radius:12px;border:1px solid #323844;background:#20242C;color:#fff}
.k{display:flex;gap:10px}.k label{flex:1;margin:0;text-align:center;padding:12px;border-radius:12px;background:#20242C;border:1px solid #323844;color:#EEF0F5}
.k input{display:none}.k input:checked+span{color:#38BDF8;font-weight:700}
button{margin-top:22px;width:100%;font-size:18px;font-weight:700;padding:15px;border:none;border-radius:14px;background:#1B998B;color:#fff}.x{display:none}</style></head><body>""" +
            (if (sent) """<h1>Sent ✓</h1><p>Your details are on the TV now. Check them there and press Log in. You can close this page.</p>"""
            else """<h1>StreamBox · Add playlist</h1><p>Type your details here; they go straight to StreamBox on your TV.</p>""" +
                (if (problem.isNotEmpty()) """<p style="color:#F09595">$problem</p>""" else "") +
                """
<form method="POST"><div class="k"><label><input type="radio" name="kind" value="XTREAM" checked onchange="f()"><span>Xtream</span></label>
<label><input type="radio" name="kind" value="M3U_URL" onchange="f()"><span>M3U link</span></label>
<label><input type="radio" name="kind" value="CODE" onchange="f()"><span>Setup code</span></label></div>
<div id="c" class="x"><label>Setup code (paste the whole message or the SBX1-… code)</label><textarea name="code" rows="4" style="width:100%;box-sizing:border-box;font-size:15px;padding:12px;border-radius:12px;border:1px solid #323844;background:#20242C;color:#fff"></textarea></div>
<div id="nm"><label>Playlist name (optional)</label><input name="name"></div>
<div id="x"><label>Server address</label><input name="url" placeholder="http://server.com:8080" autocapitalize="off" autocorrect="off">
<label>Username</label><input name="user" autocapitalize="off" autocorrect="off"><label>Password</label><input name="pass" type="text" autocapitalize="off" autocorrect="off"></div>
<div id="m" class="x"><label>M3U link</label><input name="m3u" placeholder="http://example.com/playlist.m3u" autocapitalize="off" autocorrect="off"></div>
<button type="submit">Send to StreamBox</button></form>
<script>function f(){var m=document.querySelector("input[value=M3U_URL]").checked,c=document.querySelector("input[value=CODE]").checked;document.getElementById("x").className=(m||c)?"x":"";document.getElementById("m").className=m?"":"x";document.getElementById("c").className=c?"":"x";document.getElementById("nm").className=c?"x":"";}</script>""") +
            "</body></html>"
    }
}
