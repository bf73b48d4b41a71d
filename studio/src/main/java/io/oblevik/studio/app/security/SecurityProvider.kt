package io.oblevik.studio.app.security

/** The user a request runs for. */
interface SecurityProvider {
    fun getCurrentUserLogin(): String?
}
