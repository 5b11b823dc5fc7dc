package com.example.iptvplayer

import java.util.concurrent.CancellationException

/**
 * Carga las series. Mismo patrón que [MoviesLoader]: cualquier error
 * devuelve lista vacía; la cancelación se relanza.
 */
class SeriesLoader(
    private val api: XtreamApi,
) {
    suspend operator fun invoke(): List<SeriesShow> = try {
        api.series()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
