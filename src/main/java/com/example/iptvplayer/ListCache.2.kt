package com.example.iptvplayer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cache process-locale en avant-plan d'un composant de liste. */
object ListCache {
    private var source: IptvViewModel? = null
    private val previous = mutableMapOf<String, Any?>()
    private val cache = mutableMapOf<String, Any?>()

    private fun reset(owner: IptvViewModel, signature: String) {
        // For the same owner, a signature change carries old entries into previous so the last
        // result can be shown during recompute; a new owner discards them.
        if (source !== owner || cache["_sig"] != signature) {
            if (source !== owner) {
                previous.clear()
            } else {
                previous.putAll(cache)
            }
            source = owner
            cache.clear()
            cache["_sig"] = signature
        }
    }

    fun peek(owner: IptvViewModel, key: String): Any? {
        reset(owner, owner.signature())
        return cache[key]
    }

    fun remember(owner: IptvViewModel, key: String, value: Any?) {
        reset(owner, owner.signature())
        cache[key] = value
    }

    fun previous(owner: IptvViewModel, key: String): Any? {
        reset(owner, owner.signature())
        return previous[key]
    }

    fun <T> get(owner: IptvViewModel, key: String, compute: () -> T): T {
        reset(owner, owner.signature())
        @Suppress("UNCHECKED_CAST")
        return cache.getOrPut(key, compute) as T
    }
}

/** Produit une valeur lourde hors composition sans bloquer le premier rendu. */
@Composable
fun <T : Any> IptvViewModel.inBackground(key: String, empty: T, compute: () -> T): T {
    // library is compared by identity, so a new but equal list object still restarts the
    // computation.
    val signature = "${System.identityHashCode(library)}|${lockedGroups.hashCode()}|" +
        "${hiddenGroups.hashCode()}|$unlocked|$key"
    // The value from the earlier signature keeps the list from flashing empty while recomputing.
    val fallback = ListCache.peek(this, key) ?: ListCache.previous(this, key)
    @Suppress("UNCHECKED_CAST")
    val initial = fallback as? T ?: empty
    return produceState(initial, signature) {
        ListCache.peek(this@inBackground, key)?.let { value = it }
        // If compute throws, the value already shown is kept.
        value = runCatching {
            withContext(Dispatchers.Default) {
                ListCache.get(this@inBackground, key, compute)
            }
        }.getOrDefault(value)
        ListCache.remember(this@inBackground, key, value)
    }.value
}
