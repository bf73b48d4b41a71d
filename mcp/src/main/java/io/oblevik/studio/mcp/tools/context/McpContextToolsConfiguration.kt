/*
 * Registers the context-related MCP tools as Spring beans: reading, listing and path lookup,
 * creating, updating and deleting context types, and clearing, exporting and importing context.
 * All nine share the injected ContextFacade, ObjectMapper and GetProfilesPort. Only the create and
 * update tools also receive McpRequestValidator, and only export and import receive McpWorkspace.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpWorkspace
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

/**
 * With proxyBeanMethods = false, each bean method is a plain factory call that is not routed back
 * to the container, so one bean method must not call another expecting the shared singleton; none
 * here does.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnMcpEnabled
internal class McpContextToolsConfiguration(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
) {
    @Bean internal fun oblevikGetContextType() = OblevikGetContextType(facade, mapper, getProfilesPort)
    @Bean internal fun oblevikListContextTypes() = OblevikListContextTypes(facade, mapper, getProfilesPort)
    @Bean internal fun oblevikGetContextTypePaths() = OblevikGetContextTypePaths(facade, mapper, getProfilesPort)
    @Bean internal fun oblevikCreateContextType() = OblevikCreateContextType(facade, mapper, validator, getProfilesPort)
    @Bean internal fun oblevikUpdateContextType() = OblevikUpdateContextType(facade, mapper, validator, getProfilesPort)
    @Bean internal fun oblevikDeleteContextType() = OblevikDeleteContextType(facade, mapper, getProfilesPort)
    @Bean internal fun oblevikClearContext() = OblevikClearContext(facade, mapper, getProfilesPort)
    @Bean internal fun oblevikExportContext() = OblevikExportContext(facade, mapper, workspace, getProfilesPort)
    @Bean internal fun oblevikImportContext() = OblevikImportContext(facade, mapper, workspace, getProfilesPort)
}
