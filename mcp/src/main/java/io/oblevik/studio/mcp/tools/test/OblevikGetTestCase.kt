/*
 * Provides a read-only MCP tool that looks up one test case by name and optional profile code and
 * returns it serialized as JSON.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.test.dto.GetTestCaseQuery
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikGetTestCase(
    private val facade: TestCaseFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_get_test",
        description = "Get test case details including elements and arguments.",
        inputSchema = schema(
            "name" to strProp("Test case name"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("name"),
        ),
        readOnly = true,
    )

    /**
     * The profile code is checked before the lookup. The facade result is then serialized as it
     * is, with no reshaping.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = nullOrNotBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val result = facade.getTestCase(GetTestCaseQuery(name = notBlank(arguments, "name"), profileCode = profileCode))
        return mapper.writeValueAsString(result)
    }
}
