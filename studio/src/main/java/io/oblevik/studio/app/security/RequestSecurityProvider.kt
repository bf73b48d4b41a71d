package io.oblevik.studio.app.security

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

/**
 * No sign-in service runs here: the user given to [runAs] on this thread, else the request's remote
 * user when there is one, else the configured `oblevik.studio.user`.
 */
@Component
class RequestSecurityProvider(@param:Value("\${oblevik.studio.user:admin}") private val defaultUser: String) : SecurityProvider {
    private val runningAs = ThreadLocal<String>()

    override fun getCurrentUserLogin(): String = runningAs.get()
        ?: (RequestContextHolder.getRequestAttributes() as? ServletRequestAttributes)?.request?.remoteUser ?: defaultUser

    /** Runs [block] as [user]: for work done outside the request, such as a background job. */
    fun <T> runAs(user: String, block: () -> T): T {
        runningAs.set(user)
        try {
            return block()
        } finally {
            runningAs.remove()
        }
    }
}
