/*
 * Wraps a clipboard paste as a no-argument function object. Invoking it forwards the view model,
 * clipboard, context and the six form states to pasteFromClipboard, and returns whatever that call
 * returns.
 */
package com.example.iptvplayer

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState

class PasteFromClipboardAction(
    val model: IptvViewModel,
    val clipboard: ClipboardManager,
    val context: Context,
    val kindState: MutableState<*>,
    val nameState: MutableState<*>,
    val urlState: MutableState<*>,
    val usernameState: MutableState<*>,
    val passwordState: MutableState<*>,
    val fromShareState: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? =
        pasteFromClipboard(model, clipboard, context, kindState, nameState, urlState, usernameState, passwordState, fromShareState)
}
