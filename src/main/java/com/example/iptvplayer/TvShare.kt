package com.example.iptvplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.json.JSONObject

// Phone → TV playlist share
//
// Opens a tiny HTTP server on this phone and hands out a short code that the
// viewer types on the TV. The code carries the last octet of the phone's Wi-Fi
// address plus a random pin; GET /sb/<pin> returns the playlist as JSON.
//
// Reachability: phone and TV on the same Wi-Fi. The server binds to this
// phone's Wi-Fi address ONLY — never 0.0.0.0.

class TvShare(
    private val context: Context,
    private val playlist: Playlist,
    private val onSent: () -> Unit,
    private val onStopped: (String) -> Unit,
) {

    companion object {
        const val PORT = 8757

        /** Sharing stops by itself after five minutes. */
        private const val LIFETIME_MS = 5 * 60_000L

        /** The pin is below this; the code is lastOctet * PIN_RANGE + pin,
         *  which always fits in six digits. */
        private const val PIN_RANGE = 3900

        /** Splits the code into two digits, a space, and the rest. */
        fun pretty(code: String): String = "${code.take(2)} ${code.drop(2)}"
    }

    private val main = Handler(Looper.getMainLooper())

    private val pin = SecureRandom().nextInt(PIN_RANGE)
    @Volatile private var server: ServerSocket? = null

    @Volatile private var stopped = false
    private var wrong = 0

    private val expire = Runnable {
        stop()
        onStopped("The code expired. Press Send to TV again for a new one.")
    }

    /**
     * Opens the share server on this phone's Wi-Fi address.
     * Returns the six-digit code, or a message starting with '!' on failure.
     */
    fun start(): String {
        val addr = wifiAddress() ?: return "!Connect this phone to your home Wi-Fi first (the same one as the TV)."

        // Bind to EXACTLY this Wi-Fi address (never 0.0.0.0 / every interface).
        val socket = try {
            val lastOctet = addr.substringAfterLast('.').toIntOrNull()

            // The address has no numeric IPv4 tail to build a code from.
            if (lastOctet == null) return "!This phone's Wi-Fi address couldn't be read."
            val listener = ServerSocket(PORT, 8, InetAddress.getByName(addr))
            server = listener
            listener
        } catch (e: Exception) {
            return "!Couldn't start sharing on this phone (port $PORT is busy). Close other apps and try again."
        }

        // Stopped while binding: close the socket and hand out no code.
        if (stopped) {
            runCatching { socket.close() }
            return "!Stopped."
        }

        thread(isDaemon = true, name = "tv-share") {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: Exception) {
                    break
                }
                thread(isDaemon = true) {
                    runCatching { handle(client) }
                    runCatching { client.close() }
                }
            }
        }
        main.postDelayed(expire, LIFETIME_MS)

        // Stopped between binding and returning the code: never issue a code
        // for a server that is being shut down.
        if (stopped) {
            stop()
            return "!Stopped."
        }
        // The address's last octet times PIN_RANGE plus the pin, zero-padded to six digits.
        return ((addr.substringAfterLast('.').toInt() * PIN_RANGE) + pin).toString().padStart(6, '0')
    }

    /**
     * Find what the TV can dial to reach us — the site-local IPv4 on a live
     * Wi-Fi or Ethernet network, via ConnectivityManager, skipping VPNs.
     * Falls back to [interfaceAddress] when that finds nothing or fails.
     */
    private fun wifiAddress(): String? {
        runCatching {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            for (network in manager.allNetworks) {
                val caps = manager.getNetworkCapabilities(network) ?: continue
                if (!(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue
                // The TV can't reach a VPN tunnel address.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                val link = manager.getLinkProperties(network) ?: continue
                val v4 = link.linkAddresses
                    ?.map { it.address }
                    ?.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                    ?.hostAddress
                if (v4 != null) return v4
            }
        }
        return interfaceAddress()
    }

    /** Fallback: look through the network interfaces by name for a site-local
     *  IPv4 address. */
    private fun interfaceAddress(): String? = runCatching {
        val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }

        // Prefer the real Wi-Fi/Ethernet interface (wlan*/eth*); only then
        // anything non-cellular.
        fun v4Of(ifaces: List<NetworkInterface>): String? =
            ifaces.flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { a -> a is Inet4Address && a.isSiteLocalAddress }
                ?.hostAddress

        v4Of(all.filter { it.name.startsWith("wlan") || it.name.startsWith("eth") })
            ?: v4Of(all.filter { !it.name.startsWith("rmnet") && !it.name.startsWith("ccmni") })
    }.getOrNull()

    fun stop() {
        // Cancel the expiry timer as well as closing the server.
        stopped = true
        main.removeCallbacks(expire)
        runCatching { server?.close() }
        server = null
    }

    private fun handle(client: Socket) {
        client.soTimeout = 10_000

        // Read only the request head, up to the blank line (CRLFCRLF).
        val head = readHead(client.getInputStream()) ?: return
        val words = head.substringBefore("\r\n").split(" ")
        val method = words.getOrNull(0)
        val path = words.getOrNull(1).orEmpty().substringBefore("?")

        // CORS preflight from a browser: OPTIONS → 204 with the CORS headers.
        if (method == "OPTIONS") {
            reply(client, 204, "")
            return
        }

        if (method != "GET" || !path.startsWith("/sb/")) return reply(client, 404, "{}")
        // Once five wrong codes have been tried, or sharing has stopped, no
        // request is answered with the playlist, even if it is still in flight.
        val (matched, tooMany) = synchronized(this) {
            when {
                stopped || wrong >= 5 -> false to false
                path == "/sb/$pin" -> true to false
                else -> false to (++wrong >= 5)
            }
        }
        if (!matched) {
            reply(client, 404, "{}")
            if (tooMany) main.post {
                stop()
                onStopped("Too many wrong codes were tried, so sharing stopped. Press Send to TV again.")
            }
            return
        }

        // The transfer: the playlist details as JSON.
        val out = JSONObject()
            .put("v", 1)
            .put("kind", if (playlist.kind == PlaylistKind.XTREAM) "XTREAM" else "M3U_URL")
            .put("name", playlist.name)
            .put("url", playlist.url)
            .put("user", playlist.username)
            .put("pass", playlist.password)
            .toString()
        reply(client, 200, out)
        main.post { onSent() }

        // Stop shortly after, giving the reply time to drain.
        main.postDelayed({ stop() }, 2_000)
    }

    /** Consume through the blank line terminating the request head. */
    private fun readHead(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var end = 0
        while (buf.size() < 8_000) {
            val b = input.read()
            if (b < 0) return null
            buf.write(b)
            end = (end shl 8) or b
            if (end == 0x0D0A0D0A) return buf.toString("ISO-8859-1")
        }
        return null
    }

    private fun reply(client: Socket, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val msg = when (code) { 200 -> "OK"; 204 -> "No Content"; 404 -> "Not Found"; else -> "Not Found" }
        val head = "HTTP/1.1 $code $msg\r\n" +
            "Content-Type: application/json; charset=utf-8\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Access-Control-Allow-Methods: GET\r\n" +
            "Access-Control-Allow-Headers: *\r\n" +
            // Private-Network-Access opt-in, so a web page may fetch this LAN address.
            "Access-Control-Allow-Private-Network: true\r\n" +
            "Cache-Control: no-store\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        val out = client.getOutputStream()
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

}
