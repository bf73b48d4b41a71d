/*
 * Registers the domain configuration MCP tools as Spring beans, and the whole set is created only
 * under @ConditionalOnMcpEnabled. Each tool is built from the same injected facade, ObjectMapper
 * and GetProfilesPort. The tools that read or edit single elements or collections, and the
 * attribute setter, also get the request validator, while export and import get the workspace
 * instead.
 */
package io.oblevik.studio.mcp.tools.domain.configuration

import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpWorkspace
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

/**
 * With proxyBeanMethods set to false the bean methods are not intercepted, which causes no
 * duplicates here because none of them calls another.
 */
@ConditionalOnMcpEnabled
@Configuration(proxyBeanMethods = false)
internal class McpDomainConfigurationToolsConfiguration(
    private val domainConfigurationFacade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
) {

    /**
     * The tree tool is the only one built with neither the validator nor the workspace.
     */
    @Bean
    internal fun oblevikGetDomainConfigurationTree() =
        OblevikGetDomainConfigurationTree(domainConfigurationFacade, mapper, getProfilesPort)

    @Bean
    internal fun oblevikGetDomainElementDetails() =
        OblevikGetDomainElementDetails(domainConfigurationFacade, mapper, getProfilesPort, validator)

    @Bean
    internal fun oblevikGetDomainCollectionDetails() =
        OblevikGetDomainCollectionDetails(domainConfigurationFacade, mapper, getProfilesPort, validator)

    @Bean
    internal fun oblevikCreateDomainElement() =
        OblevikCreateDomainElement(domainConfigurationFacade, mapper, getProfilesPort, validator)

    @Bean
    internal fun oblevikUpdateDomainElement() =
        OblevikUpdateDomainElement(domainConfigurationFacade, mapper, getProfilesPort, validator)

    @Bean
    internal fun oblevikDeleteDomainElement() =
        OblevikDeleteDomainElement(domainConfigurationFacade, mapper, getProfilesPort, validator)

    @Bean
    internal fun oblevikSetDomainAttribute() =
        OblevikSetDomainAttribute(domainConfigurationFacade, mapper, getProfilesPort, validator)

    /**
     * Export and import take the McpWorkspace and no validator.
     */
    @Bean
    internal fun oblevikExportDomainConfiguration() =
        OblevikExportDomainConfiguration(domainConfigurationFacade, mapper, getProfilesPort, workspace)

    @Bean
    internal fun oblevikImportDomainConfiguration() =
        OblevikImportDomainConfiguration(domainConfigurationFacade, mapper, getProfilesPort, workspace)
}
