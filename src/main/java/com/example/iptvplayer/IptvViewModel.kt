package com.example.iptvplayer

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IptvViewModel(internal val app: Application) : AndroidViewModel(app) {

    val storage = Storage(app)

    var playlists by mutableStateOf(storage.playlists())
        private set
    var active by mutableStateOf<Playlist?>(null)
        internal set
    var library by mutableStateOf(Library.EMPTY)
        private set
    var account by mutableStateOf<AccountInfo?>(null)
        private set
    var loading by mutableStateOf(false)
        internal set
    /** Background refresh while content is already shown */
    var refreshing by mutableStateOf(false)
        internal set
    /** Duration of the last load in seconds (null if none) */
    var lastLoadSeconds by mutableStateOf<Int?>(null)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var message by mutableStateOf<String?>(null)
    var favorites by mutableStateOf(emptySet<String>())
        private set
    var recent by mutableStateOf(emptyList<String>())
        private set
    var lockedGroups by mutableStateOf(emptySet<String>())
        private set
    var unlocked by mutableStateOf(false)
    var liveFormat by mutableStateOf(storage.liveFormat)
        private set
    var videoFit by mutableStateOf(storage.videoFit)
        private set
    /** Time of the last user interaction. */
    var lastInteraction by mutableStateOf(0L)
        private set
    var externalPlayer by mutableStateOf(storage.externalPlayer)
        private set
    /** UI scale step (0..2). */
    var uiScale by mutableStateOf(storage.int("uiScale", 0))
        private set
    /** 24h time mode */
    var use24h by mutableStateOf(storage.flag("use24h"))
        private set
    /** Subtitle size (0..3) */
    var subSize by mutableStateOf(storage.int("subSize", 1))
        private set
    /** Subtitle style (0..2) */
    var subStyle by mutableStateOf(storage.int("subStyle", 0))
        private set
    /** Picture-in-picture switch */
    var pipEnabled by mutableStateOf(storage.flag("pip", true))
        private set
    /** Continue the last channel when the application is opened */
    var autoStart by mutableStateOf(storage.flag("autoStart"))
        private set
    /** Whether the app is currently in picture-in-picture mode */
    var inPip by mutableStateOf(false)
    /** Playlist auto-update interval: 0 no timed updates, 1 hourly, 2 daily, 3 every two days. */
    var autoUpdate by mutableStateOf(storage.int("autoUpdate", 0))
        private set
    /** Prefer the best stream quality. */
    var bestQuality by mutableStateOf(storage.flag("bestQuality", true))
        private set

    // Navigation stack
    val backStack = mutableStateListOf<Screen>()

    // Scroll positions per list key, kept in the VM so they survive leaving a screen.
    private val listStates = LinkedHashMap<String, LazyListState>()
    private val gridStates = LinkedHashMap<String, LazyGridState>()

    /**
     * A key keeps its scroll position until openTop clears all of them.
     */
    fun listState(key: String) = listStates.getOrPut(key) { LazyListState() }
    fun gridState(key: String) = gridStates.getOrPut(key) { LazyGridState() }

    // Browse state
    var query by mutableStateOf("")
    var selectedGroup by mutableStateOf<String?>(null)
    /** A-Z sort of live channels. */
    var sortAz by mutableStateOf(storage.sortAz("liveChannels"))
    /** A-Z sort of categories, per content type. */
    var catAz by mutableStateOf(mapOf(
        ContentType.LIVE to storage.sortAz("liveCats"),
        ContentType.MOVIE to storage.sortAz("movieCats"),
        ContentType.SERIES to storage.sortAz("seriesCats")
    ))
    /** A-Z sort of favorite channels. */
    var favAz by mutableStateOf(storage.sortAz("favorites"))
    /** Groups hidden by the user. */
    var hiddenGroups by mutableStateOf(emptySet<String>())
        private set
    /** Sort order of movies and series (default: recently added). */
    var vodSort by mutableStateOf(VodSort.ADDED)

    var searchText by mutableStateOf("")

    /** Support contact entered for a playlist that is still being added. */
    var pendingSupport: Pair<String, String>? = null
    /** ID of the channel currently shown in the preview. */
    var previewChannelId by mutableStateOf<String?>(null)

    // Detail cache
    private val detailsCache = HashMap<String, VodDetails>()
    private val episodeCache = HashMap<String, List<Episode>>()

    /** Which item was opened from each back stack entry, so the list can scroll back to it on return. */
    private val openedFrom = LinkedHashMap<Int, String>() // backStack index -> id
    private var cameBack = false

    private fun noteOpened(id: String) {
        // open() calls this before pushing the new screen, so lastIndex is still the index of the
        // screen the item was opened from.
        openedFrom[backStack.lastIndex] = id
    }

    fun notePlaying(id: String) {
        // This is called while the player is on top, so the id is recorded for the screen
        // underneath it.
        val idx = backStack.lastIndex - 1 // the screen below the current one
        if (idx >= 0) openedFrom[idx] = id
    }
    /**
     * The return id is handed out once, only right after back() popped a Play or Episodes screen.
     * Reading it clears the flag.
     */
    fun takeReturnId(): String? =
        if (cameBack) { cameBack = false; openedFrom[backStack.lastIndex] } else null

    /**
     * backStack is never empty: init always pushes a screen, back() keeps at least one, and every
     * clear() is followed by a push.
     */
    val screen: Screen get() = backStack.last()

    // Declared before init, which already starts the first load.
    private var loadJob: Job? = null
    internal var loadSeq = 0
    /** Shared login waiting to be applied on the add-playlist screen. */
    var incomingShare by mutableStateOf<SharedLogin?>(null)
    /** Auto-start runs only once per app launch. */
    private var autoStartDone = false
    private val fullGuideCache = HashMap<String, List<EpgEntry>>()

    init {
        SharedPlayer.setBestQuality(app, storage.flag("bestQuality", true))
        // Timed automatic update: while the application is open, it wakes up every 10 minutes and checks whether
        // the active list's update interval is due; if so, it refreshes silently in the background.
        viewModelScope.launch {
            while (true) {
                // The loop lives in viewModelScope, so it ends when the ViewModel is cleared. It
                // checks every 10 minutes, so an update can start up to 10 minutes after it falls
                // due.
                delay(10 * 60_000L)
                val a = active
                // This is skipped while any load or refresh is running, so the timer never cancels
                // a load that is still in flight. It also never runs when autoUpdate is 0.
                if (a != null && autoUpdate != 0 && !loading && !refreshing && updateDue(a)) runLoad(a, background = true) {}
            }
        }
        TimePrefs.use24h = use24h
        // If the saved playlist no longer exists, the first one is used instead.
        val startPl = playlists.find { it.id == storage.activePlaylistId } ?: playlists.firstOrNull()
        if (startPl != null) {
            // Home must be on the stack before switchTo, because maybeAutoStart only plays when
            // the current screen is Home.
            backStack += Screen.Home
            switchTo(startPl)
        } else {
            backStack += Screen.AddPlaylist
        }
    }

    override fun onCleared() {
        SharedPlayer.release()
        super.onCleared()
    }

    var previewRect by mutableStateOf<Rect?>(null)
    var previewFocused by mutableStateOf(false)
    var onPreviewTap: (() -> Unit)? = null

    // ---------- User interface and independent preferences ----------

    fun touch() { lastInteraction = System.currentTimeMillis() }

    /**
     * The scale cycles 0 → 1 → 2 → 0.
     */
    fun cycleUiScale() { uiScale = (uiScale + 1) % 3; storage.setInt("uiScale", uiScale) }
    fun toggle24h() { use24h = !use24h; storage.setFlag("use24h", use24h); TimePrefs.use24h = use24h }
    fun cycleSubSize() { subSize = (subSize + 1) % 4; storage.setInt("subSize", subSize) }
    fun cycleSubStyle() { subStyle = (subStyle + 1) % 3; storage.setInt("subStyle", subStyle) }
    fun togglePip() { pipEnabled = !pipEnabled; storage.setFlag("pip", pipEnabled) }
    fun changeAutoUpdate(v: Int) { autoUpdate = v; storage.setInt("autoUpdate", v) }

    /** Is the list due for an update (based on the chosen interval)? */
    private fun updateDue(a: Playlist): Boolean {
        val interval = when (autoUpdate) {
            // Example: setting 2 gives 24 × 60 × 60,000 = 86,400,000 ms. Any other value gives 0,
            // so any elapsed time counts as due.
            1 -> 60 * 60_000L; 2 -> 24 * 60 * 60_000L; 3 -> 48 * 60 * 60_000L; else -> 0L
        }
        // openPlaylist also calls this and does not check autoUpdate itself. With setting 0 the
        // interval is 0, so a cached open always starts a background refresh.
        return System.currentTimeMillis() - storage.long("lastUpdate:${a.id}") >= interval
    }
    fun toggleBestQuality() { bestQuality = !bestQuality; storage.setFlag("bestQuality", bestQuality); SharedPlayer.setBestQuality(app, bestQuality) }
    /** PlaylistsScreen lists by name while this is on. */
    var sortByName by mutableStateOf(storage.sortByName)
    fun changeSortOrder(byName: Boolean) { sortByName = byName; storage.sortByName = byName }
    fun toggleAutoStart() { autoStart = !autoStart; storage.setFlag("autoStart", autoStart) }
    fun setCategorySortAz(type: ContentType, on: Boolean) {
        catAz = catAz + (type to on)
        storage.setSortAz(when(type){ ContentType.LIVE->"liveCats"; ContentType.MOVIE->"movieCats"; else->"seriesCats" }, on)
    }
    fun setChannelSortAz(on: Boolean) { sortAz = on; storage.setSortAz("liveChannels", on) }
    fun setFavoriteSortAz(on: Boolean) { favAz = on; storage.setSortAz("favorites", on) }
    fun isHidden(group: String) = group in hiddenGroups
    fun setGroupHidden(group: String, hidden: Boolean) {
        val a = active ?: return
        hiddenGroups = if (hidden) hiddenGroups + group else hiddenGroups - group
        storage.saveHiddenGroups(a.id, hiddenGroups)
    }

    // ---------- Navigation ----------

    /** Plays a search result; returnId is what the search screen marks it with. */
    fun playFromSearch(ch: Channel, returnId: String) { play(ch); notePlaying(returnId) }

    /** Opens a show's episodes from search, returning focus to returnId. */
    fun open(show: SeriesShow, returnId: String) { open(Screen.Episodes(show)); notePlaying(returnId) }

    fun open(s: Screen) {
        error = null
        if (s is Screen.Browse) { query = ""; selectedGroup = null }
        if (s is Screen.Episodes) noteOpened(s.show.id)
        if (s is Screen.Play) noteOpened(s.channel.id)
        // Opening a new screen must not trigger a scroll-back meant for a return.
        cameBack = false
        backStack += s
    }

    fun openTop(s: Screen) {
        error = null
        query = ""
        selectedGroup = null
        // openedFrom is keyed by stack index and the stack is rebuilt here, so old entries and
        // scroll positions would point at the wrong screens.
        openedFrom.clear(); listStates.clear(); gridStates.clear()
        cameBack = false
        if (s == Screen.Search) searchText = ""
        backStack.clear()
        backStack += Screen.Home
        // This keeps Home from appearing twice at the bottom of the stack.
        if (s != Screen.Home) backStack += s
    }

    fun back() {
        error = null
        // The root screen is never popped.
        if (backStack.size > 1) {
            val removed = backStack.removeAt(backStack.lastIndex)
            cameBack = removed is Screen.Play || removed is Screen.Episodes
            // Each show's episode list starts at the top on its next visit. The key matches "eps:"
            // + show id.
            if (removed is Screen.Episodes) listStates.remove("eps:"+removed.show.id) // For the next visit
        }
    }

    private fun goHome() { backStack.clear(); backStack += Screen.Home }

    // ---------- playlist ----------

    /** Fetches the playlist's library and account info on the heavy-work dispatcher. */
    internal suspend fun fetchLibrary(p: Playlist): Pair<Library, AccountInfo?> =
        withContext(heavyWork) { loadPlaylistLibrary(p, this@IptvViewModel) }

    /** Makes the playlist active and resets all derived per-playlist state. */
    internal fun apply(p: Playlist, lib: Library, acc: AccountInfo?, keepSession: Boolean = false) {
        active = p
        storage.activePlaylistId = p.id
        // Cached list views belong to the previous library; drop them when the library changes.
        if (lib != library) ListCache.clear()
        library = lib
        account = acc
        // Episode and guide caches are per playlist. detailsCache is not cleared here.
        episodeCache.clear()
        fullGuideCache.clear()
        favorites = storage.favorites(p.id)
        hiddenGroups = storage.hiddenGroups(p.id)
        recent = storage.recent(p.id)
        // On first load, adult groups are locked automatically; after that the saved choice is used.
        val saved = storage.lockedGroups(p.id)
        // null means nothing has been saved yet, so auto-locking runs once. A saved empty set (the
        // user unlocked everything) stays empty.
        lockedGroups = saved ?: autoLockedGroups(lib).also { storage.saveLockedGroups(p.id, it) }
        // keepSession keeps an earlier PIN unlock. Otherwise switching playlists locks the groups
        // again.
        if (!keepSession) unlocked = false
    }

    // ---------- Reload and Race Safety ----------


    private fun runLoad(
        p: Playlist,
        background: Boolean = false,
        restoreActive: Playlist? = null,
        onSuccess: () -> Unit
    ) {
        // Only one load runs at a time. Starting a new one cancels the previous coroutine.
        loadJob?.cancel()
        // Each load gets its own sequence number. A later ++loadSeq (in runLoad, openPlaylist or
        // deletePlaylist) marks any older load as stale.
        val seq = ++loadSeq
        loadJob = viewModelScope.launch {
            runLoad(this, this@IptvViewModel, background, p, restoreActive, onSuccess, seq)
        }
    }

    /** Refresh the current selected list. */
    fun reload() {
        val a = active ?: return
        // Background refresh only if we already have something to show; otherwise a full load
        runLoad(a, background = !library.isEmpty) { message = "Playlist updated" }
    }

    private fun openPlaylist(p: Playlist, onReady: () -> Unit) {
        loadJob?.cancel()
        loadSeq++                 // invalidates any load still in flight
        refreshing = false
        // This must be read before active is replaced below. It is null when no library is shown,
        // so there is no previous playlist to hand back.
        val restoreActive = if (!library.isEmpty) active else null
        active = p
        loadJob = viewModelScope.launch {
            loading = true
            val cached = try {
                withContext(heavyWork) { loadCachedLibrary(this@IptvViewModel, p) }
            } catch (e: CancellationException) {
                // Cancellation of loadJob has to propagate. Catching it as a failure would treat a
                // cancelled open as a cache miss and start a network load.
                throw e
            } catch (e: Throwable) {
                // Any other failure reading the cache counts as "no cache" and falls through to a
                // full load.
                null
            }
            // An empty cached library is treated like no cache at all.
            if (cached != null && !cached.first.isEmpty) {
                // Cached library is shown right away; refresh in the background if an update is due.
                apply(p, cached.first, cached.second); loading = false; onReady()
                // runLoad cancels loadJob, and loadJob is this coroutine. Nothing may suspend
                // after this call, because the work above has already finished.
                if (updateDue(p)) runLoad(p, background = true) {}
            } else {
                loading = false
                // The same self-cancel applies here. loading is cleared first, so runLoad decides
                // for itself how progress is shown.
                runLoad(p, restoreActive = restoreActive, onSuccess = onReady)
            }
        }
    }

    private fun switchTo(p: Playlist) = openPlaylist(p) { maybeAutoStart() }

    fun selectPlaylist(p: Playlist) = openPlaylist(p) { goHome() }

    // ---------- Add / delete list ----------

    fun addPlaylist(name: String, kind: PlaylistKind, url: String, user: String = "", pass: String = "") {
        if (url.isBlank()) { error = "Enter the link or server address first."; return }
        if (kind == PlaylistKind.XTREAM && (user.isBlank() || pass.isBlank())) {
            error = "Enter the username and password."; return
        }
        val p = Playlist(
            id = "pl-" + System.currentTimeMillis(),
            name = name.ifBlank { defaultName(kind, url, user) },
            kind = kind,
            url = url.trim(),
            username = user.trim(),
            password = pass.trim()
        )
        // Captured now; saved with the new playlist once it has loaded.
        val support = pendingSupport
        runLoad(p) {
            // The playlist is added to the list only after a successful load, so a failed add
            // leaves no entry behind.
            playlists = playlists + p
            storage.savePlaylists(playlists)
            if (support != null) storage.saveSupport(p.id, support.first, support.second)
            pendingSupport = null
            goHome()
        }
    }


    fun receiveShare(s: SharedLogin) {
        incomingShare = s
        // This avoids pushing a second AddPlaylist screen when it is already showing.
        if (screen != Screen.AddPlaylist) open(Screen.AddPlaylist)
    }

    /** The support contact of the active playlist (if set). */
    fun activeSupport(): Pair<String, String>? =
        active?.let { storage.support(it.id) }

    /** Changes an existing playlist; saved only after a successful load. */
    fun updatePlaylist(old: Playlist, name: String, kind: PlaylistKind, url: String, user: String = "", pass: String = "") {
        if (url.isBlank()) { error = "Enter the link or server address first."; return }
        if (kind == PlaylistKind.XTREAM && (user.isBlank() || pass.isBlank())) {
            error = "Enter the username and password."; return
        }
        val updated = old.copy(
            name = name.ifBlank { defaultName(kind, url, user) },
            kind = kind,
            url = url.trim(),
            username = user.trim(),
            password = pass.trim()
        )
        runLoad(updated) {
            playlists = playlists.map { if (it.id == old.id) updated else it }
            storage.savePlaylists(playlists)
            message = "Playlist saved"; goHome()
        }
    }

    fun deletePlaylist(p: Playlist) {
        LibraryCache.delete(app, p.id)  // also remove its cached library
        playlists = playlists - p
        storage.savePlaylists(playlists)
        // Only deleting the active playlist needs a switch. Other deletions leave the current
        // state alone.
        if (active?.id == p.id) {
            // Cancel any load in progress + invalidate the seq: otherwise it commits a new list into the "active" just being cleared and corrupts the state.
            loadJob?.cancel(); loadSeq++
            loading = false; refreshing = false
            active = null; library = Library.EMPTY; account = null
            storage.activePlaylistId = null
            val next = playlists.firstOrNull()
            // With no playlists left, AddPlaylist becomes the only screen.
            if (next != null) switchTo(next)
            else { backStack.clear(); backStack += Screen.AddPlaylist }
        }
    }

    private fun defaultName(kind: PlaylistKind, url: String, user: String): String = when (kind) {
        PlaylistKind.XTREAM -> user.ifBlank { "Xtream" }
        PlaylistKind.M3U_FILE -> "Playlist file"
        // Uri.parse gives no host for text without a scheme, such as "example.m3u". In that case
        // the name is "Playlist".
        PlaylistKind.M3U_URL -> Uri.parse(url).host ?: "Playlist"
    }

    // ---------- Favorites / history ----------

    fun isFavorite(id: String) = id in favorites

    fun toggleFavorite(id: String) {
        val p = active ?: return
        favorites = if (id in favorites) favorites - id else favorites + id
        storage.saveFavorites(p.id, favorites)
    }

    private fun addRecent(id: String) {
        val p = active ?: return
        // This moves the id to the front, removes any older copy and keeps at most 60. Example:
        // [a, b, c] + b → [b, a, c].
        recent = (listOf(id) + recent.filter { it != id }).take(60)
        storage.saveRecent(p.id, recent)
    }

    /** Records the item in history and remembers the last live channel for auto-start. */
    fun noteWatched(id: String) {
        addRecent(id)
        // Only live channels are remembered for auto-start.
        val isLive = id.startsWith("live:") || library.live.any { it.id == id }
        if (isLive) storage.lastChannel = id
    }


    private fun maybeAutoStart() {
        // The flag is set before the checks, so even a skipped attempt uses up the one auto-start.
        if (autoStartDone) return
        autoStartDone = true
        // If the user has already left Home when loading ends, auto-start does nothing.
        if (!autoStart || screen != Screen.Home) return
        val id = storage.lastChannel ?: return
        val ch = library.live.find { it.id == id } ?: return
        // Zapping stays within the channel's group.
        play(ch, list = library.live.filter { it.group == ch.group })
    }

    /** Clears the watch history and saved positions of one content type only. */
    fun clearHistory(type: ContentType) {
        val p = active ?: return
        val ids = when (type) {
            ContentType.LIVE -> library.live.map { it.id }.toSet()
            ContentType.MOVIE -> library.movies.map { it.id }.toSet()
            ContentType.SERIES -> library.shows.map { it.id }.toSet()
        }
        recent = recent.filterNot { it in ids }
        storage.saveRecent(p.id, recent)
        // Remove saved playback positions of that type (matched by URL or by /movie/ and /series/ paths).
        when (type) {
            ContentType.LIVE -> {} // Live channels have no saved positions
            ContentType.MOVIE -> {
                val urls = library.movies.map { it.url }.toHashSet()
                storage.clearPositions { it in urls || it.contains("/movie/") }
            }
            ContentType.SERIES -> {
                val urls = library.shows.flatMap { s -> s.episodes.map { e -> e.channel.url } }.toHashSet()
                storage.clearPositions { it in urls || it.contains("/series/") }
            }
        }
        message = when (type) {
            ContentType.LIVE -> "Channel history cleared"
            ContentType.MOVIE -> "Movie history cleared"
            ContentType.SERIES -> "Series history cleared"
        }
    }

    /** Clears the whole watch history. */
    fun clearHistory() {
        storage.clearHistory()
        recent = emptyList()
        message = "Watch history cleared"
    }

    // ---------- Parental control ----------

    fun checkPin(pin: String): Boolean {
        // A correct PIN unlocks every locked group until the next apply() without keepSession.
        if (pin == storage.pin) { unlocked = true; return true }
        return false
    }

    fun changePin(newPin: String) {
        storage.pin = newPin
        message = "PIN changed"
    }

    fun isLocked(group: String) = !unlocked && group in lockedGroups

    fun setGroupLocked(group: String, locked: Boolean) {
        val p = active ?: return
        lockedGroups = if (locked) lockedGroups + group else lockedGroups - group
        storage.saveLockedGroups(p.id, lockedGroups)
    }

    private fun autoLockedGroups(lib: Library): Set<String> {
        // The match is case-insensitive and word-bounded: "XXX Movies" matches, "Adultswim" does
        // not.
        val re = Regex("(?i)\\b(adult|xxx|18\\+|porn|for adults)\\b")
        return (lib.live.map { it.group } + lib.movies.map { it.group } + lib.shows.map { it.group })
            .filter { re.containsMatchIn(it) }.toSet()
    }

    // ---------- Settings ----------

    fun changeLiveFormat(format: String) {
        if (format == liveFormat) return
        liveFormat = format
        storage.liveFormat = format
        // Xtream stream URLs are built with liveFormat, so the library has to be reloaded for the
        // new format to take effect.
        if (active?.kind == PlaylistKind.XTREAM) reload()
    }

    fun changeVideoFit(fit: Int) {
        videoFit = fit
        storage.videoFit = fit
    }

    fun changeExternalPlayer(on: Boolean) {
        externalPlayer = on
        storage.externalPlayer = on
    }

    // ---------- Content View ----------

    fun countFor(type: ContentType) = when (type) {
        ContentType.LIVE -> library.live.size
        ContentType.MOVIE -> library.movies.size
        ContentType.SERIES -> library.shows.size
    }

    fun allGroupsFor(type: ContentType): List<String> = when (type) {
        ContentType.LIVE -> library.live.map { it.group }
        ContentType.MOVIE -> library.movies.map { it.group }
        ContentType.SERIES -> library.shows.map { it.group }
    }.distinct()

    fun groupsFor(type: ContentType): List<String> {
        val groups = allGroupsFor(type).filterNot { it in hiddenGroups }
        // A content type missing from catAz counts as not sorted. The sort ignores case.
        return if (catAz[type] == true) groups.sortedBy { it.lowercase() } else groups
    }

    fun allGroups(): List<String> =
        (groupsFor(ContentType.LIVE) + groupsFor(ContentType.MOVIE) + groupsFor(ContentType.SERIES)).distinct()

    /** Visible live channels or movies, filtered and sorted for browsing. */
    fun channelsFor(type: ContentType): List<Channel> {
        val source = if (type == ContentType.LIVE) library.live else library.movies
        val base = source.filter { !isLocked(it.group) && it.group !in hiddenGroups }
        return filterAndSort(base, { it.id }, { it.group }, { it.name })
    }

    /** Visible series, filtered and sorted for browsing. */
    fun filteredShows(): List<SeriesShow> {
        val base = library.shows.filter { !isLocked(it.group) && it.group !in hiddenGroups }
        return filterAndSort(base, { it.id }, { it.group }, { it.name })
    }

    /** Shared filtering and sorting for channels and shows. */
    private fun <T> filterAndSort(
        base: List<T>,
        id: (T) -> String, group: (T) -> String, name: (T) -> String
    ): List<T> {
        val groupFilter = selectedGroup
        var list = base
        list = when (groupFilter) {
            SpecialGroup.FAVORITES -> list.filter { id(it) in favorites }
            SpecialGroup.RECENT -> list.associateBy(id).let { m -> recent.mapNotNull { m[it] } }
            else -> if (groupFilter != null) list.filter { group(it) == groupFilter } else list
        }
        if (query.isNotBlank()) list = list.filter { name(it).contains(query, true) }
        // A-Z only when enabled; otherwise the source order is kept. History keeps its own order.
        if (sortAz && groupFilter != SpecialGroup.RECENT) list = list.sortedBy { name(it) }
        return list
    }

    /** Sort order for movies/series; history keeps its own order. */
    private fun <T> vodOrder(
        list: List<T>,
        name: (T) -> String, added: (T) -> Long, rating: (T) -> Double?
    ): List<T> = if (selectedGroup == SpecialGroup.RECENT) list else when (vodSort) {
        VodSort.ADDED -> list.sortedByDescending(added)
        VodSort.AZ -> list.sortedBy(name)
        VodSort.RATING -> list.sortedByDescending(rating)
    }

    /** Sorted movie list (for rows and the library screen). */
    fun moviesSorted(): List<Channel> =
        vodOrder(channelsFor(ContentType.MOVIE), { it.name }, { it.added }, { it.rating })

    /** Sorted list of series (for rows and the library screen). */
    fun showsSorted(): List<SeriesShow> =
        vodOrder(filteredShows(), { it.name }, { it.added }, { it.rating })

    /** Recently added (descending by date) */
    fun latestMovies(n: Int = 30): List<Channel> =
        library.movies.filter { !isLocked(it.group) && it.group !in hiddenGroups }
            .sortedByDescending { it.added }.take(n)

    fun latestShows(n: Int = 30): List<SeriesShow> =
        library.shows.filter { !isLocked(it.group) && it.group !in hiddenGroups }
            .sortedByDescending { it.added }.take(n)

    /** Favorite live channels, optionally sorted A-Z. */
    fun favoriteChannels(): List<Channel> =
        library.live.filter { it.id in favorites }
            .let { if (favAz) it.sortedBy { c -> c.name.lowercase() } else it }

    /** Recently watched movies and series, newest first. */
    fun continueWatching(): List<Any> {
        val moviesById = library.movies.associateBy { it.id }
        val showsById = library.shows.associateBy { it.id }
        // A movie id is looked up before a show id. Live ids match neither, so they are left out.
        // At most 30 items are returned.
        return recent.mapNotNull { moviesById[it] ?: showsById[it] }.take(30)
    }

    // ---------- Catch-up ----------

    /** Live channels that have a catch-up archive. */
    fun catchupChannels(): List<Channel> =
        library.live.filter { it.archiveDays > 0 && !isLocked(it.group) && it.group !in hiddenGroups }


    var catchupChannelId by mutableStateOf<String?>(null)

    /** Full programme guide of a channel for catch-up, cached per channel. */
    suspend fun catchupGuide(ch: Channel): List<EpgEntry> {
        // Only successful fetches are cached. A failure returns an empty list and is tried again
        // on the next call.
        fullGuideCache[ch.id]?.let { return it }
        val p = active ?: return emptyList()
        val sid = ch.streamId ?: return emptyList()
        if (p.kind != PlaylistKind.XTREAM) return emptyList()
        return try {
            withContext(Dispatchers.IO) { CatchupFullEpg(p, this@IptvViewModel, sid)() }
                .sortedBy { it.start }
                .also { fullGuideCache[ch.id] = it }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
    }

    /** Whether the programme has ended and is still within the channel's archive window. */
    fun isPlayable(ch: Channel, e: EpgEntry): Boolean {
        val now = System.currentTimeMillis()
        // Example: archiveDays 3 reaches back 3 × 86,400,000 = 259,200,000 ms. The L suffix does
        // the multiplication in Long.
        val oldest = now - ch.archiveDays * 86_400_000L
        // A programme that is still running or upcoming is never playable.
        return e.end <= now && e.start >= oldest
    }

    fun playCatchup(ch: Channel, e: EpgEntry) {
        val p = active ?: return
        val sid = ch.streamId ?: return
        val api = XtreamApi(p, liveFormat)
        val catchup = Channel(
            id = "catchup:$sid:${e.start}",
            name = "${ch.name}: ${e.title}",
            url = api.archiveUrl(sid, e),
            logo = ch.logo, group = ch.group, type = ContentType.MOVIE,
        )
        // External players get the stream directly; otherwise the built-in player opens with this programme only.
        if (externalPlayer) play(catchup) else open(Screen.Play(catchup, listOf(catchup), 0, ch.id))
    }

    // ---------- Global search ----------

    /** Searches all content by title; locked and hidden groups are skipped. Case-insensitive. */
    fun searchAll(q: String): Triple<List<Channel>, List<Channel>, List<SeriesShow>> {
        // A blank query returns empty results instead of matching everything.
        if (q.isBlank()) return Triple(emptyList(), emptyList(), emptyList())
        val lim = 60
        fun ok(name: String, group: String) =
            name.contains(q, true) && !isLocked(group) && group !in hiddenGroups
        return Triple(
            library.live.filter { ok(it.name, it.group) }.take(lim),
            library.movies.filter { ok(it.name, it.group) }.take(lim),
            library.shows.filter { ok(it.name, it.group) }.take(lim)
        )
    }

    /** Number of items per category. */
    fun groupCounts(type: ContentType): Map<String, Int> = when (type) {
        ContentType.LIVE -> library.live.groupingBy { it.group }.eachCount()
        ContentType.MOVIE -> library.movies.groupingBy { it.group }.eachCount()
        ContentType.SERIES -> library.shows.groupingBy { it.group }.eachCount()
    }

    // ---------- Movie details (lazy + cache) ----------

    suspend fun movieDetails(movie: Channel): VodDetails? {
        detailsCache[movie.id]?.let { return it }
        val p = active ?: return null
        val movieId = movie.streamId ?: return null
        if (p.kind != PlaylistKind.XTREAM) return null
        return try {
            withContext(Dispatchers.IO) { fetchMovieDetails(p, this@IptvViewModel, movieId) }
                .also { detailsCache[movie.id] = it }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
    }

    // ---------- Episodes ----------

    suspend fun episodesFor(show: SeriesShow): List<Episode> {
        // Episodes already embedded in the show are returned as they are and are not cached.
        if (show.episodes.isNotEmpty()) return show.episodes
        episodeCache[show.id]?.let { return it }
        val p = active ?: return emptyList()
        // Failures are not caught here, unlike movieDetails, so they reach the caller and nothing
        // is cached.
        val fetched = withContext(Dispatchers.IO) { EpisodesLoader(p, this@IptvViewModel, show)() }
        episodeCache[show.id] = fetched
        return fetched
    }

    /** The program guide of the channel (live on Xtream; is empty in other cases). */
    suspend fun epgFor(channel: Channel): List<EpgEntry> {
        val p = active ?: return emptyList()
        val streamId = channel.streamId ?: return emptyList()
        if (p.kind != PlaylistKind.XTREAM) return emptyList()
        return withContext(Dispatchers.IO) { EpgForLoader(p, this@IptvViewModel, streamId)() }
    }

    // ---------- Others ----------

    fun play(channel: Channel, historyId: String = channel.id, list: List<Channel> = emptyList()) {
        addRecent(historyId)
        // Only live channels become the auto-start channel.
        if (channel.type == ContentType.LIVE) storage.lastChannel = channel.id

        if (externalPlayer) {
            // Hand over to an external player; stop the built-in one so its audio does not keep playing.
            SharedPlayer.stop()
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(channel.url), "video/*")
                .putExtra("title", channel.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                app.startActivity(intent)
                // The method returns only if an external activity started. Otherwise it falls
                // through to the built-in player.
                return
            } catch (e: ActivityNotFoundException) {
                message = "No external video player is installed, so the built-in player is used."
            }
        }
        val queue = list.ifEmpty { listOf(channel) }
        // indexOf returns -1 when the channel is not in the list, and coerceAtLeast turns that
        // into 0.
        open(Screen.Play(channel, queue, queue.indexOf(channel).coerceAtLeast(0), historyId))
    }
}
