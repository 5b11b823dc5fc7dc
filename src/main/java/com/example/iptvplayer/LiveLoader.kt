package com.example.iptvplayer

/** Carga la lista de canales en vivo. */
class LiveLoader(
    private val api: XtreamApi,
) {
    /**
     * No empty-list fallback here: a failure from live() reaches the caller.
     */
    suspend operator fun invoke(): List<Channel> = api.live()
}
