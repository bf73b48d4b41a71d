/*
 * Deletes a single test case by name. It reuses the bulk delete request, validates it and returns
 * the facade's result as JSON.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.app.test.`in`.adapter.mvc.DeleteTestCasesRequest
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import tools.jackson.databind.ObjectMapper

class OblevikDeleteTestCase(
    private val facade: TestCaseFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * Marked destructive because the test case is removed by name, with no confirmation step in
     * this tool.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_delete_test",
        description = "Delete a test case by name.",
        inputSchema = schema(
            "name" to strProp("Test case name to delete"),
            required = listOf("name"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The single name is wrapped in a one-element list, so the bulk request and its validation
        // rules serve this one-name tool unchanged.
        val body = validator.validate(
            DeleteTestCasesRequest(names = listOf(arguments.str("name")))
        )
        return mapper.writeValueAsString(facade.deleteTestCases(body.toCommand()))
    }
}
