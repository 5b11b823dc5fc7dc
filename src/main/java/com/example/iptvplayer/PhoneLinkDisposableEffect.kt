/*
 * Effect result that stops the held PhoneLink when the effect is disposed.
 */
package com.example.iptvplayer

import androidx.compose.runtime.DisposableEffectResult

class PhoneLinkDisposableEffect(internal val link: PhoneLink) : DisposableEffectResult {

    override fun dispose() {
        link.stop()
    }
}
