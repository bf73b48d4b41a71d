/*
 * Provides a read-only MCP tool with no inputs that returns the facade's list of test cases
 * serialized as JSON.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.app.test.dto.GetTestCaseListQuery
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.schema

import tools.jackson.databind.ObjectMapper

class OblevikListTestCases(
    private val facade: TestCaseFacade,
    private val mapper: ObjectMapper,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_list_tests",
        description = "List all test cases. Returns name, last modified by and last modified date.",
        inputSchema = schema(),
        readOnly = true,
    )

    /**
     * The arguments are ignored. Each call builds a fresh default query.
     */
    override fun execute(arguments: Map<String, Any?>): String =
        mapper.writeValueAsString(facade.getTestCaseList(GetTestCaseListQuery()))
}
