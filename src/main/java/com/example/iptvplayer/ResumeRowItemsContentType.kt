/*
 * Reports null as the content type for every index in items.
 */
package com.example.iptvplayer

private class ResumeRowItemsContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
