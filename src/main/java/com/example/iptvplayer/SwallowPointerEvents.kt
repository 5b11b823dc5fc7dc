package com.example.iptvplayer

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Consumes every pointer event in the initial pass, so nothing underneath
 * receives it. Runs until the awaiting coroutine is cancelled.
 */
internal suspend fun AwaitPointerEventScope.swallowPointerEvents() {
    while (true) {
        // The Initial pass reaches this node before its children, so they only see changes that
        // are already consumed.
        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
    }
}
