package com.example.iptvplayer

import java.util.concurrent.CancellationException

/**
 * Resuelve la guía del canal: short_epg primero y, si ya cubre el programa
 * en emisión, se usa sin descargar el fullEpg; si no, se intenta fullEpg y
 * se mezcla con lo que aún no ha terminado de ambas listas.
 */
class EpgForLoader(
    private val playlist: Playlist,
    private val model: IptvViewModel,
    private val id: Int,
) {
    suspend operator fun invoke(): List<EpgEntry> {
        val api = XtreamApi(playlist, model.liveFormat)
        val now = System.currentTimeMillis()
        val short = try {
            // A failed short fetch becomes empty, so fullEpg is still tried.
            api.shortEpg(id, 6)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            emptyList()
        }
        // Ya cubre el programa en emisión → resuelta sin fullEpg.
        if (short.any { now < it.end && it.start <= now }) return short
        val full = try {
            api.fullEpg(id)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            emptyList()
        }
        // Full comes first, so it wins over short on an equal start. If nothing is left, short is
        // returned even if it has ended.
        return (full.filter { it.end > now } + short.filter { it.end > now })
            .distinctBy { it.start }
            .sortedBy { it.start }
            .ifEmpty { short }
    }
}
