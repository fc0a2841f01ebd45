package com.braravel.app.ui.web

/** Minimal indirection so the bridge doesn't need to know about UI state. */
fun interface ThemeSink {
    fun setDark(dark: Boolean)
}
