package com.example.iptvplayer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Memoization for the derived channel/shows lists, keyed by the identity of
 * `vm.library`, the locked/hidden group sets, the unlock state and a caller key.
 */
object ListCache {

    private val memo = ConcurrentHashMap<String, Any?>()

    /**
     * Cache lookup. [key] should be a short, stable string identifying this
     * particular derived list. The cache is cleared once it holds more than 80 entries.
     */
    fun <T> get(
        vm: IptvViewModel,
        key: String,
        compute: () -> T,
    ): T {
        // The library part uses identity, so a new Library with equal contents misses; the group
        // sets use content hashCode.
        val full = "${System.identityHashCode(vm.library)}|${vm.lockedGroups.hashCode()}|${vm.hiddenGroups.hashCode()}|${vm.unlocked}|$key"
        @Suppress("UNCHECKED_CAST")
        val cached = memo[full] as? T
        // A null result is never served from the cache, so compute reruns every time it returns
        // null.
        if (cached != null) return cached
        val computed = compute()
        // The whole map is dropped, not just old entries. With 81 entries, the next miss empties
        // it and leaves one entry.
        if (memo.size > 80) memo.clear()
        memo[full] = computed
        return computed
    }

    /** Non-computing lookup — returns whatever's cached, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> peek(vm: IptvViewModel, key: String): T? {
        // This key must be built exactly like the one in get, or peek never hits.
        val full = "${System.identityHashCode(vm.library)}|${vm.lockedGroups.hashCode()}|${vm.hiddenGroups.hashCode()}|${vm.unlocked}|$key"
        return memo[full] as? T
    }

    // Last value shown per base key: library identity plus the first two
    // ':'-separated parts of the key, independent of lock/hidden state.
    private val lastShown = ConcurrentHashMap<String, Any?>()

    /**
     * For example, "movies:Action:sorted" gives "<identity>|movies:Action", and a key without ':'
     * is used whole.
     */
    private fun family(vm: IptvViewModel, key: String): String =
        "${System.identityHashCode(vm.library)}|" + key.split(':').take(2).joinToString(":")

    /** Last value shown for this base key — null if not yet shown. */
    @Suppress("UNCHECKED_CAST")
    fun <T> previous(vm: IptvViewModel, key: String): T? = lastShown[family(vm, key)] as? T

    /** Record the newly-shown value for this base key. */
    fun remember(vm: IptvViewModel, key: String, value: Any) {
        // lastShown has no size limit; its entries stay until clear() runs.
        lastShown[family(vm, key)] = value
    }

    /** Flush both caches. */
    fun clear() { memo.clear(); lastShown.clear() }
}

/** Produit une valeur lourde hors composition sans bloquer le premier rendu. */
@Composable
fun <T : Any> IptvViewModel.inBackground(key: String, empty: T, compute: () -> T): T {
    // library is compared by identity, so a new but equal list object still restarts the
    // computation.
    val signature = "${System.identityHashCode(library)}|${lockedGroups.hashCode()}|" +
        "${hiddenGroups.hashCode()}|$unlocked|$key"
    // The value from the earlier signature keeps the list from flashing empty while recomputing.
    val fallback = ListCache.peek<T>(this, key) ?: ListCache.previous<T>(this, key)
    val initial = fallback ?: empty
    return produceState(initial, signature) {
        ListCache.peek<T>(this@inBackground, key)?.let { value = it }
        // If compute throws, the value already shown is kept.
        value = runCatching {
            withContext(Dispatchers.Default) {
                ListCache.get(this@inBackground, key, compute)
            }
        }.getOrDefault(value)
        ListCache.remember(this@inBackground, key, value)
    }.value
}
