package com.example.iptvplayer

import java.util.concurrent.ConcurrentHashMap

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
