package com.example.iptvplayer

import java.util.concurrent.CancellationException

/**
 * Carga la lista de películas (VOD). Cualquier error devuelve lista vacía;
 * la cancelación se relanza.
 */
class MoviesLoader(
    private val api: XtreamApi,
) {
    suspend operator fun invoke(): List<Channel> = try {
        api.movies()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
