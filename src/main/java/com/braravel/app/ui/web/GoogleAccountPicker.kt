/*
 * Launches account selection for a client id; true means it took over.
 */
package com.braravel.app.ui.web

fun interface GoogleAccountPicker {
    fun open(webClientId: String, fallbackUrl: String): Boolean
}
