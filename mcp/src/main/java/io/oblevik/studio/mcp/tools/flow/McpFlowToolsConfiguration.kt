/*
 * Registers the flow tools for the MCP layer as Spring beans, building each one from the same
 * injected flow facade, mapper and profile port. The list, get, history and import tools are built
 * without the request validator. Delete is the only tool given the search facade, and only export
 * and import get the workspace.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpWorkspace
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

@ConditionalOnMcpEnabled
@Configuration(proxyBeanMethods = false)
class McpFlowToolsConfiguration(
    private val facade: FlowFacade,
    private val searchFacade: SearchFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) {

    @Bean internal fun oblevikListFlows() = OblevikListFlows(facade, mapper, getProfilesPort)

    @Bean internal fun oblevikGetFlow() = OblevikGetFlow(facade, mapper, getProfilesPort)

    @Bean internal fun oblevikCreateFlow() = OblevikCreateFlow(facade, mapper, validator, getProfilesPort)

    @Bean internal fun oblevikUpdateFlow() = OblevikUpdateFlow(facade, mapper, validator, getProfilesPort)

    @Bean internal fun oblevikRenameFlow() = OblevikRenameFlow(facade, mapper, validator, getProfilesPort)

    @Bean internal fun oblevikGetFlowHistory() = OblevikGetFlowHistory(facade, mapper, getProfilesPort)

    @Bean internal fun oblevikDeleteFlow() = OblevikDeleteFlow(facade, mapper, searchFacade, validator, getProfilesPort)

    @Bean internal fun oblevikExportFlows() = OblevikExportFlows(facade, mapper, workspace, validator, getProfilesPort)

    @Bean internal fun oblevikImportFlows() = OblevikImportFlows(facade, mapper, workspace, getProfilesPort)
}
