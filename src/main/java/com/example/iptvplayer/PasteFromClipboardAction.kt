package com.example.iptvplayer

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Passes the six states to pasteFromClipboard in declaration order, so their order must match that
 * function's parameters.
 */
class PasteFromClipboardAction(
    val model: IptvViewModel,
    val clipboard: ClipboardManager,
    val context: Context,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? =
        pasteFromClipboard(model, clipboard, context, state1, state2, state3, state4, state5, state6)
}
