/*
 * Registers the domain-definition MCP tools as Spring beans, and applies the
 * ConditionalOnMcpEnabled annotation to the whole class. Every tool receives the same domain
 * facade, JSON mapper and profile port. Only the update tool also gets the request validator, and
 * only the export and import tools get the workspace.
 */
package io.oblevik.studio.mcp.tools.domain.definition

import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpWorkspace

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

import tools.jackson.databind.ObjectMapper

/**
 * With proxyBeanMethods set to false, Spring does not intercept these factory methods. That is
 * harmless here because no bean method calls another, so the container builds each tool once from
 * the injected dependencies.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnMcpEnabled
class McpDomainDefinitionToolsConfiguration(
    private val domainFacade: DomainFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
) {

    @Bean
    internal fun oblevikGetDomainDefinition(): OblevikGetDomainDefinition =
        OblevikGetDomainDefinition(domainFacade, mapper, getProfilesPort)

    /**
     * The validator is passed only to this tool because it validates the request it assembles
     * before handing a command to the facade.
     */
    @Bean
    internal fun oblevikUpdateDomainType(): OblevikUpdateDomainType =
        OblevikUpdateDomainType(domainFacade, mapper, getProfilesPort, validator)

    @Bean
    internal fun oblevikDeleteDomainType(): OblevikDeleteDomainType =
        OblevikDeleteDomainType(domainFacade, mapper, getProfilesPort)

    @Bean
    internal fun oblevikExportDomainDefinition(): OblevikExportDomainDefinition =
        OblevikExportDomainDefinition(domainFacade, mapper, getProfilesPort, workspace)

    @Bean
    internal fun oblevikImportDomainDefinition(): OblevikImportDomainDefinition =
        OblevikImportDomainDefinition(domainFacade, mapper, getProfilesPort, workspace)

    @Bean
    internal fun oblevikDeleteAllDomainTypes(): OblevikDeleteAllDomainTypes =
        OblevikDeleteAllDomainTypes(domainFacade, mapper, getProfilesPort)
}
