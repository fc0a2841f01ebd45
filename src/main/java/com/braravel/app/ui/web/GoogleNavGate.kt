package com.braravel.app.ui.web

/**
 * Estado de navegación hacia Google Sign-In nativo.
 *
 * [resetForRetry] limpia el flag `inFlight` y vuelve a bloquear el
 * acceso web a Google, permitiendo un nuevo intento con el picker nativo.
 */
class GoogleNavGate {
    @Volatile var allowWebGoogle: Boolean = false
    @Volatile var inFlight: Boolean = false

    fun resetForRetry() {
        inFlight = false
        allowWebGoogle = false
    }

    fun allowWebFallback() {
        inFlight = false
        allowWebGoogle = true
    }
}
