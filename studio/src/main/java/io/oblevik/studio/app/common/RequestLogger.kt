/*
 * Writes debug lines about incoming requests through the caller's logger, as extensions.
 */
package io.oblevik.studio.app.common

import io.github.oshai.kotlinlogging.KLogger
import jakarta.servlet.http.HttpServletRequest

/** Debug logging of incoming requests. */
object RequestLogger {
    /**
     * Logged bodies are cut to their first 10,000 characters.
     */
    private const val MAX_BODY_LENGTH = 10_000

    fun KLogger.logRequest(body: String) {
        debug { "Request body: ${body.take(MAX_BODY_LENGTH)}" }
    }

    fun KLogger.logRequest(request: HttpServletRequest) {
        // The query string is appended with `?` only when the request has one.
        debug { "Request: ${request.method} ${request.requestURI}${request.queryString?.let { "?$it" }.orEmpty()} from ${request.remoteAddr}" }
    }
}
