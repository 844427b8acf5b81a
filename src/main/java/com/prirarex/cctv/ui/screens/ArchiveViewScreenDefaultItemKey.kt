/*
 * Shared function object that returns null for any item given.
 */
package com.prirarex.cctv.ui.screens

private object ArchiveViewScreenDefaultItemKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
