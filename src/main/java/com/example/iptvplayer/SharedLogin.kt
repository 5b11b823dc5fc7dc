package com.example.iptvplayer

/** One shared login. */
data class SharedLogin(
    val kind: String,
    val name: String,
    val server: String,
    val user: String = "",
    val pass: String = "",
    val supportName: String = "",
    val supportWa: String = ""
)
