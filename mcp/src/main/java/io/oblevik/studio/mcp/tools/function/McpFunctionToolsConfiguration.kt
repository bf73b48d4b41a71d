/*
 * Registers nine MCP tool objects as Spring beans, each built from the dependencies injected into
 * this configuration's constructor. Every bean method passes the same facade, mapper and profiles
 * port. The validator, search facade and workspace go only to the tools whose constructors take
 * them.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpWorkspace
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

/** Wires the Studio function MCP tools (`oblevik_*`). */
@ConditionalOnMcpEnabled
@Configuration(proxyBeanMethods = false)
class McpFunctionToolsConfiguration(
    private val facade: FunctionFacade,
    private val searchFacade: SearchFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) {

    /**
     * With proxyBeanMethods disabled these methods are plain factories, so calling one directly
     * would build a new tool instead of returning the registered bean.
     */
    @Bean internal fun oblevikListFunctions() = OblevikListFunctions(facade, mapper, validator, getProfilesPort)
    /**
     * Unlike most neighbouring tools, this one and the history tool receive no validator.
     */
    @Bean internal fun oblevikGetFunction() = OblevikGetFunction(facade, mapper, getProfilesPort)
    @Bean internal fun oblevikCreateFunction() = OblevikCreateFunction(facade, mapper, validator, getProfilesPort)
    @Bean internal fun oblevikUpdateFunction() = OblevikUpdateFunction(facade, mapper, validator, getProfilesPort)
    /**
     * Only the delete tool receives the search facade in addition to the shared dependencies.
     */
    @Bean internal fun oblevikDeleteFunction() = OblevikDeleteFunction(facade, mapper, searchFacade, validator, getProfilesPort)
    @Bean internal fun oblevikRenameFunction() = OblevikRenameFunction(facade, mapper, validator, getProfilesPort)
    @Bean internal fun oblevikGetFunctionHistory() = OblevikGetFunctionHistory(facade, mapper, getProfilesPort)
    /**
     * Export and import are the only tools given the workspace. Import, unlike export, gets no
     * validator.
     */
    @Bean internal fun oblevikExportFunctions() = OblevikExportFunctions(facade, mapper, workspace, validator, getProfilesPort)
    @Bean internal fun oblevikImportFunctions() = OblevikImportFunctions(facade, mapper, workspace, getProfilesPort)
}
