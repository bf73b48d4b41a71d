/*
 * Registers the test-case MCP tools as Spring beans, but only when the MCP-enabled condition
 * holds. Each tool gets the shared facade and JSON mapper, plus whichever of the workspace,
 * request validator and profile port it uses. The collaborators are injected once through the
 * constructor, so every bean method builds its tool from the same instances.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpWorkspace

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

import tools.jackson.databind.ObjectMapper

@ConditionalOnMcpEnabled
@Configuration(proxyBeanMethods = false)
internal class McpTestCaseToolsConfiguration(
    private val facade: TestCaseFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort
) {
    @Bean
    internal fun oblevikListTestCases() = OblevikListTestCases(facade, mapper)

    @Bean
    internal fun oblevikGetTestCase() = OblevikGetTestCase(facade, mapper, getProfilesPort)

    @Bean
    internal fun oblevikRunTestCase() = OblevikRunTestCase(facade, mapper, validator, getProfilesPort)

    @Bean
    internal fun oblevikCreateTestCase() = OblevikCreateTestCase(facade, mapper, validator)

    @Bean
    internal fun oblevikUpdateTestCase() = OblevikUpdateTestCase(facade, mapper, validator)

    @Bean
    internal fun oblevikDeleteTestCase() = OblevikDeleteTestCase(facade, mapper, validator)

    @Bean
    internal fun oblevikExportTestCases() = OblevikExportTestCases(facade, mapper, workspace, validator, getProfilesPort)

    @Bean
    internal fun oblevikImportTestCases() = OblevikImportTestCases(facade, mapper, workspace, getProfilesPort)
}
