package com.example.iptvplayer

import kotlin.jvm.internal.Ref

/** Starts the share and returns the string that [TvShare.start] yields. */
internal class SendToTvStart(private val shareRef: Ref.ObjectRef<TvShare>) {
    /**
     * The share is read from shareRef at each call, so one assigned after construction is used.
     */
    suspend operator fun invoke(): String = shareRef.element.start()
}
