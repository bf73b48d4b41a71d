/*
 * Turns an MCP tool call into a test-case creation. execute maps the loose argument map onto the
 * MVC request types and fills in defaults. It then runs the request through the shared validator,
 * converts it to a command and returns the facade's result as JSON. The defaults that execute
 * applies are also spelled out in the schema text in definition, so a change to one must be
 * mirrored in the other.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.app.test.`in`.adapter.mvc.ArgumentRequest
import io.oblevik.studio.app.test.`in`.adapter.mvc.CreateTestCaseRequest
import io.oblevik.studio.app.test.`in`.adapter.mvc.ElementRequest
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.test.vo.ColumnDelimiter
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.enumOr
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.objArrProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import tools.jackson.databind.ObjectMapper

class OblevikCreateTestCase(
    private val facade: TestCaseFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * The element type list in this text is written out by hand, while the schema enum below is
     * built from ElementType.entries, so adding a type means editing both.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_create_test",
        description = """
            Create a new test case.
            Elements: [{code, type: DECISION_TABLE|FUNCTION|FLOW|DOMAIN, expectedResult?}].
            Arguments: [{code, type, value, description?}].
            columnDelimiter: VERTICAL_BAR (default) or COMMA.
        """.trimIndent(),
        inputSchema = schema(
            "name" to strProp("Test case name"),
            "elements" to objArrProp(
                description = "List of elements to test",
                "code" to strProp("Element code"),
                "type" to enumProp("Element type (default: DECISION_TABLE)",
                    ElementType.entries.map { it.name },
                ),
                "expectedResult" to strProp("Optional expected result"),
                required = listOf("code"),
            ),
            "arguments" to objArrProp(
                description = "List of arguments",
                "code" to strProp("Argument code"),
                "type" to strProp("Argument data type (default: string)"),
                "value" to strProp("Argument value (default: empty)"),
                "description" to strProp("Optional description"),
                required = listOf("code"),
            ),
            "columnDelimiter" to enumProp("Column delimiter (default: VERTICAL_BAR)",
                ColumnDelimiter.entries.map { it.name },
            ),
            required = listOf("name", "elements"),
        ),
    )

    /**
     * Example: elements [{code: "a"}] and arguments [{code: "x"}] become an ElementRequest("a",
     * DECISION_TABLE, null) and an ArgumentRequest("x", "string", "", null), with columnDelimiter
     * VERTICAL_BAR when it is omitted.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        // Validation runs on the fully built request, so defaulted values are checked exactly like
        // values the caller supplied.
        val body = validator.validate(
            CreateTestCaseRequest(
                name = arguments.str("name"),
                elements = arguments.mapList("elements").map { e ->
                    ElementRequest(
                        code = e.str("code"),
                        type = e.enumOr("type", ElementType.DECISION_TABLE),
                        expectedResult = e.strOrNull("expectedResult"),
                    )
                },
                arguments = arguments.mapList("arguments").map { a ->
                    ArgumentRequest(
                        code = a.str("code"),
                        type = a.strOrNull("type") ?: "string",
                        value = a.strOrNull("value") ?: "",
                        description = a.strOrNull("description"),
                    )
                },
                columnDelimiter = arguments.enumOr("columnDelimiter", ColumnDelimiter.VERTICAL_BAR),
            )
        )
        // toCommand is called only on the object returned by validate, so an invalid request never
        // reaches the facade.
        return mapper.writeValueAsString(facade.createTestCase(body.toCommand()))
    }
}
