package io.oblevik.studio.app.security

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

/**
 * No sign-in service runs here: the request's remote user when there is one, else the configured
 * `oblevik.studio.user`.
 */
@Component
class RequestSecurityProvider(@param:Value("\${oblevik.studio.user:admin}") private val defaultUser: String) : SecurityProvider {
    override fun getCurrentUserLogin(): String =
        (RequestContextHolder.getRequestAttributes() as? ServletRequestAttributes)?.request?.remoteUser ?: defaultUser
}
