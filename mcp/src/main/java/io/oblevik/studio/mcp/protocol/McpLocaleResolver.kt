/*
 * Chooses the locale for MCP error messages. Spring's LocaleContextHolder locale is used only when
 * the current servlet request has a non-blank Accept-Language header. Otherwise, including calls
 * made outside any servlet request, the locale is English.
 */
package io.oblevik.studio.mcp.protocol

import org.springframework.context.i18n.LocaleContextHolder
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import java.util.Locale

class McpLocaleResolver {
    fun resolve(): Locale {
        return if (hasAcceptLanguageHeader()) {
            LocaleContextHolder.getLocale()
        } else {
            DEFAULT_LOCALE
        }
    }

    private fun hasAcceptLanguageHeader(): Boolean {
        return !currentRequestHeader("Accept-Language").isNullOrBlank()
    }

    private fun currentRequestHeader(name: String): String? {
        // Returns null when no request attributes are bound or they are not servlet-based, which
        // makes resolve fall back to English.
        val request = (RequestContextHolder.getRequestAttributes() as? ServletRequestAttributes)?.request
        return request?.getHeader(name)
    }

    companion object {
        private val DEFAULT_LOCALE: Locale = Locale.ENGLISH
    }
}
