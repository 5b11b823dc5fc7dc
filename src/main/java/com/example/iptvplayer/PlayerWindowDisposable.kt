/*
 * Undoes window changes when a Compose DisposableEffect is disposed: it shows the system bars
 * again, hands screen brightness back to the system and, from Android P on, restores the saved
 * display-cutout mode.
 */
package com.example.iptvplayer

import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class PlayerWindowDisposable(
    private val controller: WindowInsetsControllerCompat?,
    private val window: Window?,
    private val oldCutout: Int?
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
        window?.let { w ->
            val lp = w.attributes
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // A null oldCutout leaves the current cutout mode as it is.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && oldCutout != null) {
                lp.layoutInDisplayCutoutMode = oldCutout
            }
            // Edits to lp take effect only once assigned back to the window.
            w.attributes = lp
        }
    }
}
