package com.braravel.app.ui.web

interface GoogleAccountPicker {
    fun open(webClientId: String, fallbackUrl: String): Boolean
}
