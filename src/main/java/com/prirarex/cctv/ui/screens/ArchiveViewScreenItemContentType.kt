/*
 * Turns a per-recording content-type function into one taking a list index, by looking that index
 * up in the given list.
 */
package com.prirarex.cctv.ui.screens

import com.prirarex.cctv.api.Recording

private class ArchiveViewScreenItemContentType(
    private val contentType: (Recording) -> Any?,
    private val items: List<Recording>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
