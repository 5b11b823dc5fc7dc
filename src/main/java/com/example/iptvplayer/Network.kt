/*
 * Downloads a URL as text on the IO dispatcher. Redirects are followed by hand, with at most five
 * requests. A relative Location is resolved against the current URL, and any status outside 2xx
 * throws IOException. Each connection is closed before the next request or the return.
 */
package com.example.iptvplayer

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val USER_AGENT = "IPTVPlayer/1.0 (Android)"

/**
 * Fetches a URL as text. Follows redirects, making at most 5 requests.
 */
suspend fun fetchText(url: String): String = withContext(Dispatchers.IO) {
    var current = url
    // Each pass makes one request, and return@repeat starts the next pass with the redirected URL;
    // a fifth redirect ends the loop and reaches the throw below.
    repeat(5) {
        val connection = (URL(current).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            // Because redirects are handled here, a move between http and https is also followed,
            // which HttpURLConnection does not do on its own.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", USER_AGENT)
        }
        try {
            val code = connection.responseCode
            if (code in 300..399) {
                val next = connection.getHeaderField("Location")
                current = URL(URL(current), next).toString()
                return@repeat
            }
            if (code !in 200..299) throw IOException("Server returned HTTP $code")
            return@withContext connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on redirect, error and success alike.
            connection.disconnect()
        }
    }
    throw IOException("Too many redirects")
}
