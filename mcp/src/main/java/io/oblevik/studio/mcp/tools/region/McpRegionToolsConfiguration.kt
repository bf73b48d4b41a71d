/*
 * Registers three MCP region tool beans, which list regions and attach to or detach from one, and
 * only does so when the ConditionalOnMcpEnabled condition holds. Each factory method builds its
 * tool from the constructor-injected collaborators; the list tool gets no request validator, while
 * attach and detach both get it.
 */
package io.oblevik.studio.mcp.tools.region

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.region.usecase.RegionFacade
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

/**
 * Wires the MCP region tools.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnMcpEnabled
class McpRegionToolsConfiguration(
    private val facade: RegionFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val validator: McpRequestValidator,
) {

    /**
     * With proxyBeanMethods false these methods are not intercepted, so calling one from another
     * would build a fresh tool instead of returning the shared bean.
     */
    @Bean
    internal fun oblevikListRegions(): OblevikListRegions = OblevikListRegions(facade, mapper, getProfilesPort)

    @Bean
    internal fun oblevikAttachToRegion(): OblevikAttachToRegion = OblevikAttachToRegion(facade, mapper, validator, getProfilesPort)

    @Bean
    internal fun oblevikDetachFromRegion(): OblevikDetachFromRegion = OblevikDetachFromRegion(facade, mapper, validator, getProfilesPort)
}
