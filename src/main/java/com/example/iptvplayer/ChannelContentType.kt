package com.example.iptvplayer

internal class ChannelContentType(
    private val items: List<Channel>
) : (Int) -> Any? {
    // All items share one content type.
    override fun invoke(index: Int): Any? {
        items[index]
        // Null is accepted as a content type, so any item's composition can be reused for any
        // other.
        return null
    }
}
