/*
 * Turns a SharedLogin into a compact share code and back, and builds the message that carries it.
 * payload writes a version-1 JSON object with short keys and Base64-encodes it. code and message
 * both reuse that string. findIn finds a payload either after the SBX1- prefix or after a # in an
 * add link, and decode reverses payload. fromM3uLink and waLink stand alone: one parses an M3U
 * link, the other a phone number.
 */
package com.example.iptvplayer

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

// SBX1- share code: URL-safe Base64 JSON carrying one playlist login
// (kind, name, server, user, pass) plus optional support details
object ShareCode {
    const val PREFIX = "SBX1-"
    /**
     * Encoding and decoding share these flags, so payloads hold only letters, digits, - and _,
     * which matches the character class in both regexes.
     */
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    fun payload(s: SharedLogin): String {
        val o = JSONObject()
            .put("v", 1)
            .put("k", s.kind)
            .put("n", s.name)
            .put("s", s.server)
            .put("u", s.user)
            .put("p", s.pass)
        // Support keys are written only when non-blank, and decode reads a missing key back as an
        // empty string through optString.
        if (s.supportName.isNotBlank()) o.put("sn", s.supportName)
        if (s.supportWa.isNotBlank()) o.put("sw", s.supportWa)
        return Base64.encodeToString(o.toString().toByteArray(Charsets.UTF_8), FLAGS)
    }

    // The SBX1- code a login shares as
    fun code(s: SharedLogin): String = PREFIX + payload(s)

    // Pulls a code out of free text (typed, pasted, or from a message)
    private val CODE = Regex("""SBX1-([A-Za-z0-9_-]{16,})""")
    private val HASH = Regex("""(?:streambox://add|/add[^#\s]*)#([A-Za-z0-9_-]{16,})""")

    fun findIn(text: String?): SharedLogin? {
        if (text.isNullOrBlank()) return null
        // When the text holds both forms, the SBX1- form wins.
        val payload = CODE.find(text)?.groupValues?.get(1)
            ?: HASH.find(text)?.groupValues?.get(1)
            ?: return null
        return decode(payload)
    }

    /**
     * Bad Base64 or JSON is caught by runCatching and gives null. The return null lines exit
     * decode directly, for a version other than 1 or a blank server.
     */
    fun decode(payload: String): SharedLogin? = runCatching {
        val json = String(Base64.decode(payload, FLAGS), Charsets.UTF_8)
        val o = JSONObject(json)
        if (o.optInt("v") != 1) return null
        val server = o.optString("s").trim()
        if (server.isEmpty()) return null
        // Any kind other than M3U_URL, including a missing one, becomes XTREAM.
        SharedLogin(
            kind = if (o.optString("k") == "M3U_URL") "M3U_URL" else "XTREAM",
            name = o.optString("n"),
            server = server,
            user = o.optString("u"),
            pass = o.optString("p"),
            supportName = o.optString("sn"),
            supportWa = o.optString("sw"),
        )
    }.getOrNull()

    // Reads an M3U link with username/password query parameters into server, user and pass
    fun fromM3uLink(link: String): Triple<String, String, String>? = runCatching {
        val u = Uri.parse(link.trim().let { if ("://" in it) it else "http://$it" })
        val user = u.getQueryParameter("username") ?: return null
        val pass = u.getQueryParameter("password") ?: return null
        // The port is kept only when given, since getPort returns -1 otherwise, and the path is
        // dropped.
        val server = "${u.scheme ?: "http"}://${u.host ?: return null}" +
            if (u.port > 0) ":${u.port}" else ""
        Triple(server, user, pass)
    }.getOrNull()

    // The ready-to-send message for a login, with optional page links
    fun message(s: SharedLogin, pageUrl: String, asText: Boolean = true): String = buildString {
        val payload = payload(s)
        append("Your StreamBox playlist is ready \u2705\n")
        // A page URL ending in /add or /add.html yields a sibling /get link; other URLs yield
        // none.
        val getPage = Regex("""/add(\.html)?$""")
            .takeIf { it.containsMatchIn(pageUrl.trim()) }
            ?.replace(pageUrl.trim(), "/get")
        if (getPage != null) append("\nDon't have StreamBox yet? Get it here:\n$getPage\n")
        if (pageUrl.isNotBlank()) {
            append("\nTap to set it up:\n${pageUrl.trim()}#$payload\n")
        }
        append(if (pageUrl.isNotBlank()) "\nOr copy" else "\nCopy")
        append(" this setup code, then open StreamBox \u203a Add playlist:\n")
        append("$PREFIX$payload\n")
        // asText adds the login details for typing in by hand
        if (asText) {
            if (s.kind == "M3U_URL") {
                append("\nOr type it in yourself (M3U link):\n${s.server}\n")
            } else {
                append("\nOr type it in yourself (Xtream Codes):\nServer: ${s.server}\n")
                append("Username: ${s.user}\nPassword: ${s.pass}\n")
            }
        }
        if (s.supportName.isNotBlank() || s.supportWa.isNotBlank()) {
            append("\nSupport: ")
            val support = listOfNotNull(
                s.supportName,
                s.supportWa.takeIf { it.isNotBlank() }?.let { "WhatsApp $it" },
            )
            // A blank name is filtered out here, so a WhatsApp-only entry prints with no leading
            // separator.
            append(support.filter { it.isNotBlank() }.joinToString(" \u00b7 "))
        }
    }

    // A WhatsApp chat link from a free-form number
    fun waLink(number: String): String? {
        val digits = number.filter { it.isDigit() }
        // Fewer than six digits gives null.
        if (digits.length < 6) return null
        return "https://wa.me/$digits"
    }
}
