package com.example.iptvplayer

/**
 * Carga los episodios de una serie. Mismo patrón que [EpgForLoader] y
 * [CatchupFullEpg]: abre [XtreamApi] con el playlist y el liveFormat, y
 * delega.
 */
class EpisodesLoader(
    private val playlist: Playlist,
    private val model: IptvViewModel,
    private val show: SeriesShow,
) {
    /**
     * Unlike MoviesLoader, errors from episodes are not caught and reach the caller.
     */
    suspend operator fun invoke(): List<Episode> {
        return XtreamApi(playlist, model.liveFormat).episodes(show)
    }
}
