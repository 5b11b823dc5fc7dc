/*
 * Keeps the app's state in one private SharedPreferences file named "iptv". Playlists are stored
 * as one JSON array. Per-playlist data uses a prefix plus the playlist id, such as "fav:",
 * "recent:", "locked:", "hidden:" and "support:". Free-form settings live under "set:" and "txt:",
 * and resume positions under "pos:" plus the video URL. Every write goes through apply(), which
 * writes asynchronously, while later reads on the same prefs already see the new value.
 */
package com.example.iptvplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class Storage(context: Context) {
    private val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)

    // الملفّات التعريفية (التطبيق يحفظ عدة ملفّات)
    fun playlists(): List<Playlist> {
        // The value is null only while "playlists" has never been written; saving even an empty
        // list stores "[]", so the upgrade below runs at most once.
        val raw = prefs.getString("playlists", null)
        if (raw == null) {
            // ترقية من الإصدار السابق (رابط واحد)
            val url = prefs.getString("url", null)
            if (!url.isNullOrBlank()) {
                // The id is "pl-" plus the current time in milliseconds, and the new playlist is
                // saved and made active. Because "playlists" now exists, the old "url" key is
                // never consulted again.
                val p = Playlist("pl-" + System.currentTimeMillis(), "My playlist",
                    PlaylistKind.M3U_URL, url)
                savePlaylists(listOf(p)); activePlaylistId = p.id
                return listOf(p)
            }
            return emptyList()
        }
        val a = JSONArray(raw)
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // "id" and "kind" are read with getString and valueOf, so a missing id or an unknown
            // kind name throws and fails the whole read. The other fields fall back to an empty
            // string through optString.
            Playlist(o.getString("id"), o.optString("name"), PlaylistKind.valueOf(o.getString("kind")),
                o.optString("url"), o.optString("username"), o.optString("password"))
        }
    }
    fun savePlaylists(list: List<Playlist>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().apply {
            put("id", it.id); put("name", it.name); put("kind", it.kind.name)
            put("url", it.url); put("username", it.username); put("password", it.password)
        }) }
        // The stored array is replaced as a whole, so callers must pass the complete list, not
        // just the changed entries.
        prefs.edit().putString("playlists", a.toString()).apply()
    }
    var activePlaylistId: String?
        get() = prefs.getString("active", null)
        set(v) = prefs.edit().putString("active", v).apply()

    // كل الإعدادات معزولة لكل ملفّ بمعرّفه
    fun favorites(playlistId: String): Set<String> =
        prefs.getStringSet("fav:$playlistId", emptySet())?.toSet() ?: emptySet()
    /**
     * The favorites reader copies the result with toSet(), because the set returned by
     * getStringSet must not be modified.
     */
    fun saveFavorites(playlistId: String, ids: Set<String>) =
        prefs.edit().putStringSet("fav:$playlistId", ids).apply()

    /**
     * Recents are kept as a JSON string array rather than a string set, so their order survives. A
     * missing key reads as "[]", which gives an empty list.
     */
    fun recent(playlistId: String): List<String> {
        val a = JSONArray(prefs.getString("recent:$playlistId", "[]"))
        return (0 until a.length()).map { a.getString(it) }
    }
    fun saveRecent(playlistId: String, ids: List<String>) =
        prefs.edit().putString("recent:$playlistId", JSONArray(ids).toString()).apply()

    // تفضيل ترتيب القنوات A→Z (لكل قائمة وقسم)
    fun sortAz(key: String): Boolean = prefs.getBoolean("sort:$key", false)
    /**
     * sortByName below is the "playlists" key in this same "sort:" namespace, so
     * setSortAz("playlists", …) changes it too.
     */
    fun setSortAz(key: String, on: Boolean) = prefs.edit().putBoolean("sort:$key", on).apply()
    var sortByName: Boolean
        get() = sortAz("playlists")
        set(v) = setSortAz("playlists", v)

    // مجموعات مقفلة بكلمة مرور — قائمة الأسماء لكل ملفّ
    fun lockedGroups(playlistId: String): Set<String>? =
        prefs.getStringSet("locked:$playlistId", null)?.toSet()
    /**
     * The reader returns null when nothing was ever saved, which lets callers tell "never
     * configured" apart from an empty set.
     */
    fun saveLockedGroups(playlistId: String, groups: Set<String>) =
        prefs.edit().putStringSet("locked:$playlistId", groups).apply()

    // مجموعات مخفيّة عن المستخدم
    fun hiddenGroups(playlistId: String): Set<String> =
        prefs.getStringSet("hidden:$playlistId", emptySet())?.toSet() ?: emptySet()
    /**
     * Unlike locked groups, a missing hidden-groups entry reads as an empty set.
     */
    fun saveHiddenGroups(playlistId: String, groups: Set<String>) =
        prefs.edit().putStringSet("hidden:$playlistId", groups).apply()

    // إعدادات عامّة (لكل ملفّ عند الحاجة) — مفاتيح عامة
    fun int(key: String, def: Int): Int = prefs.getInt("set:$key", def)
    /**
     * int, flag and long share the "set:" prefix, so each key must always be read with the type it
     * was written with; otherwise SharedPreferences throws ClassCastException.
     */
    fun setInt(key: String, v: Int) = prefs.edit().putInt("set:$key", v).apply()
    fun flag(key: String, def: Boolean = false): Boolean = prefs.getBoolean("set:$key", def)
    fun setFlag(key: String, v: Boolean) = prefs.edit().putBoolean("set:$key", v).apply()
    fun long(key: String, def: Long = 0L): Long = prefs.getLong("set:$key", def)
    fun setLong(key: String, v: Long) = prefs.edit().putLong("set:$key", v).apply()

    // آخر قناة شوهدت
    var lastChannel: String?
        get() = prefs.getString("lastChannel", null)
        set(v) = prefs.edit().putString("lastChannel", v).apply()

    // موضع الاستئناف لكل فيديو (حسب رابطه)
    fun position(url: String): Long = prefs.getLong("pos:$url", 0L)
    /**
     * A position that was never saved reads as 0, which means play from the start.
     */
    fun savePosition(url: String, ms: Long) = prefs.edit().putLong("pos:$url", ms).apply()
    /** حذف مواضع الاستئناف التي يطابق رابطها الشرط */
    fun clearPositions(match: (String) -> Boolean) {
        // Keys are taken from a snapshot of prefs.all, and match receives the URL with "pos:"
        // already stripped. All removals go through one editor and a single apply.
        val e = prefs.edit()
        prefs.all.keys.filter { it.startsWith("pos:") && match(it.removePrefix("pos:")) }.forEach { e.remove(it) }
        e.apply()
    }
    /** حذف كل سجلّ المشاهدات ومواضع الاستئناف */
    fun clearHistory() {
        // Recents for every playlist and every resume position are removed; favorites, groups and
        // settings are kept.
        val e = prefs.edit()
        prefs.all.keys.filter { it.startsWith("recent:") || it.startsWith("pos:") }.forEach { e.remove(it) }
        e.apply()
    }

    // رمز القفل (افتراضي 0000)
    var pin: String
        get() = prefs.getString("pin", "0000") ?: "0000"
        set(v) = prefs.edit().putString("pin", v).apply()

    // شكل البثّ المباشر — "ts" افتراضياً
    var liveFormat: String
        get() = prefs.getString("liveFormat", "ts") ?: "ts"
        set(v) = prefs.edit().putString("liveFormat", v).apply()

    // وضع عرض الفيديو
    var videoFit: Int
        get() = prefs.getInt("videoFit", 0)
        set(v) = prefs.edit().putInt("videoFit", v).apply()

    // المشغّل الخارجي؛ الافتراضي = المشغّل الداخلي.
    var externalPlayer: Boolean
        get() = prefs.getBoolean("externalPlayer", false)
        set(v) = prefs.edit().putBoolean("externalPlayer", v).apply()

    // إعدادات نصية لكل حساب
    fun text(key: String, default: String = ""): String = prefs.getString("txt:$key", default) ?: default
    /**
     * Text settings use their own "txt:" prefix, so they never clash with the typed "set:" keys.
     */
    fun setText(key: String, v: String) = prefs.edit().putString("txt:$key", v).apply()
    // وضع حساب مشاركة البائع ورمزه
    var sellerMode: Boolean
        get() = prefs.getBoolean("sellerMode", false)
        set(v) = prefs.edit().putBoolean("sellerMode", v).apply()
    /**
     * When nothing is stored, the PIN falls back to SELLER_PIN_DEFAULT.
     */
    var sellerPin: String
        get() = prefs.getString("sellerPin", SELLER_PIN_DEFAULT) ?: SELLER_PIN_DEFAULT
        set(v) = prefs.edit().putString("sellerPin", v).apply()

    // بيانات الدخول المسجّلة (100 بحدّ أقصى عند الحفظ)
    fun sharedLogins(): List<SharedLogin> = runCatching {
        // runCatching turns malformed JSON into an empty list instead of an exception. An entry
        // without "k" is read as "XTREAM".
        val a = JSONArray(prefs.getString("shared", "[]"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            SharedLogin(o.optString("k", "XTREAM"), o.optString("n"), o.optString("s"),
                o.optString("u"), o.optString("p"))
        }
    }.getOrDefault(emptyList())
    fun saveSharedLogins(list: List<SharedLogin>) {
        val a = JSONArray()
        // Only the first 100 entries are written, and the rest are silently dropped.
        list.take(100).forEach {
            a.put(JSONObject().put("k", it.kind).put("n", it.name).put("s", it.server).put("u", it.user).put("p", it.pass))
        }
        prefs.edit().putString("shared", a.toString()).apply()
    }

    // مندوب الشراء/الدعم لكل ملفّ (اسم + رقم واتساب)
    fun support(playlistId: String): Pair<String, String>? {
        val n = prefs.getString("support:n:$playlistId", null)
        val w = prefs.getString("support:w:$playlistId", null)
        // Returns null only when both name and number are missing or blank. Otherwise a missing
        // part becomes "", so a stored name with no number gives (name, "").
        return if (n.isNullOrBlank() && w.isNullOrBlank()) null else (n ?: "") to (w ?: "")
    }
    fun saveSupport(playlistId: String, name: String, wa: String) =
        prefs.edit().putString("support:n:$playlistId", name)
            .putString("support:w:$playlistId", wa).apply()
}
