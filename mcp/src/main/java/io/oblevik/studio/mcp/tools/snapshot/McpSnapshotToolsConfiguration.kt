/*
 * Registers the three snapshot tools (export, import and import-job lookup) as Spring beans, but
 * only when the MCP-enabled condition holds. Each tool gets the facade and the JSON mapper; the
 * import tool also gets the workspace and the profile port, and the export tool also gets the
 * validator.
 */
package io.oblevik.studio.mcp.tools.snapshot

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.snapshot.usecases.SnapshotFacade
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpWorkspace
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

/**
 * With proxyBeanMethods = false the bean methods are not intercepted, so one bean method calling
 * another would build a second instance; none do here.
 */
@ConditionalOnMcpEnabled
@Configuration(proxyBeanMethods = false)
class McpSnapshotToolsConfiguration(
    private val snapshotFacade: SnapshotFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
) {

    @Bean internal fun oblevikExportSnapshot() = OblevikExportSnapshot(snapshotFacade, mapper, getProfilesPort, workspace, validator)
    @Bean internal fun oblevikImportSnapshot() = OblevikImportSnapshot(snapshotFacade, mapper, workspace, getProfilesPort)
    @Bean internal fun oblevikGetSnapshotImportJob() = OblevikGetSnapshotImportJob(snapshotFacade, mapper)
}
