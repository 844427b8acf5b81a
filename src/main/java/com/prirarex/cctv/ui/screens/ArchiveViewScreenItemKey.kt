/*
 * Turns a per-recording key function into one taking a list index. The index must be valid for the
 * list.
 */
package com.prirarex.cctv.ui.screens

import com.prirarex.cctv.api.Recording

private class ArchiveViewScreenItemKey(
    private val key: (Recording) -> Any,
    private val items: List<Recording>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
