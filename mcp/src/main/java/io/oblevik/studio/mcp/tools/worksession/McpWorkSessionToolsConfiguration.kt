/*
 * Registers the three work-session MCP tools as Spring beans, only when MCP is enabled, passing
 * each the facade, JSON mapper and security provider injected into this class. The publish and
 * reject tools also receive the locale resolver and request validator. With proxyBeanMethods =
 * false the bean methods are not proxied, so one bean method calling another would build a fresh
 * tool instead of reusing the registered one.
 */
package io.oblevik.studio.mcp.tools.worksession

import io.oblevik.studio.app.security.SecurityProvider
import io.oblevik.studio.app.worksession.usecases.WorkSessionFacade
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.protocol.McpLocaleResolver
import io.oblevik.studio.mcp.tools.McpRequestValidator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

@ConditionalOnMcpEnabled
@Configuration(proxyBeanMethods = false)
class McpWorkSessionToolsConfiguration(
    private val workSessionFacade: WorkSessionFacade,
    private val mapper: ObjectMapper,
    private val securityProvider: SecurityProvider,
    private val localeResolver: McpLocaleResolver,
    private val validator: McpRequestValidator
) {

    @Bean
    internal fun oblevikListWorkSessions() = OblevikListWorkSessions(
        workSessionFacade,
        mapper,
        securityProvider
    )

    @Bean
    internal fun oblevikPublishChanges() = OblevikPublishChanges(
        workSessionFacade,
        mapper,
        securityProvider,
        localeResolver,
        validator
    )

    @Bean
    internal fun oblevikRejectChanges() = OblevikRejectChanges(
        workSessionFacade,
        mapper,
        securityProvider,
        localeResolver,
        validator
    )

}
