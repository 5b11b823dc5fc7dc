/*
 * Holds subscription details shown on the account screen; every field may be null.
 */
package com.example.iptvplayer

data class AccountInfo(
    val status: String?,
    val expiresAt: Long?,
    val maxConnections: String?,
    val activeConnections: String?,
    val createdAt: Long?,
    val isTrial: Boolean?
)
