package com.example.iptvplayer

/**
 * Carga la guía completa del canal con el playlist y el liveFormat del
 * modelo.
 */
class CatchupFullEpg(
    private val playlist: Playlist,
    private val model: IptvViewModel,
    private val id: Int,
) {
    /**
     * A new XtreamApi is built on every call, and fullEpg errors reach the caller.
     */
    suspend operator fun invoke(): List<EpgEntry> =
        XtreamApi(playlist, model.liveFormat).fullEpg(id)
}
