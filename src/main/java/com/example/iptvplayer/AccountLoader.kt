package com.example.iptvplayer

/** Carga la información de la cuenta Xtream. */
class AccountLoader(
    private val api: XtreamApi,
) {
    /**
     * Errors from account() are not caught here; they reach the caller.
     */
    suspend operator fun invoke(): AccountInfo = api.account()
}
