/*
 * Supplies an indication whose node draws nothing, so clickable elements show no press or hover
 * effect.
 */
package com.example.iptvplayer

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

/**
 * Draws no press/hover overlay.
 */
internal object NoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = object : Modifier.Node() {}
    /**
     * Identity equality and a fixed hash make every use compare equal.
     */
    override fun equals(other: Any?): Boolean = other === this
    override fun hashCode(): Int = -1
}
