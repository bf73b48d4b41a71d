/*
 * Registers the six profile MCP tools as Spring beans, each built from the same facade, mapper,
 * validator and profiles port injected into this class. Because proxyBeanMethods is false, bean
 * methods are not intercepted, so calling one directly would create a new tool rather than return
 * the registered bean.
 */
package io.oblevik.studio.mcp.tools.profile

import io.oblevik.studio.app.profile.ProfileFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

@Configuration(proxyBeanMethods = false)
@ConditionalOnMcpEnabled
internal class McpProfileToolsConfiguration(
    private val facade: ProfileFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) {

    @Bean
    internal fun oblevikCreateProfile() = OblevikCreateProfile(facade, mapper, validator)

    @Bean
    internal fun oblevikUpdateProfile() = OblevikUpdateProfile(facade, mapper, validator, getProfilesPort)

    /**
     * Delete gets no validator, and list gets neither the validator nor the profiles port,
     * matching their constructors.
     */
    @Bean
    internal fun oblevikDeleteProfile() = OblevikDeleteProfile(facade, mapper, getProfilesPort)

    @Bean
    internal fun oblevikAssignToProfile() = OblevikAssignToProfile(facade, mapper, validator, getProfilesPort)

    @Bean
    internal fun oblevikDetachFromProfile() = OblevikDetachFromProfile(facade, mapper, validator, getProfilesPort)

    @Bean
    internal fun oblevikListProfiles() = OblevikListProfiles(facade, mapper)
}
