/*
 * Replaces the contents of a named test case with the lists an MCP caller sends. The raw argument
 * map becomes an update request: elements and arguments are parsed entry by entry, and defaults
 * fill any gaps. That request is validated and combined with the name into a command for the
 * facade, whose result is returned as JSON. The lists are passed on whole rather than merged here,
 * which is why the description asks callers for complete lists.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.app.test.`in`.adapter.mvc.ArgumentRequest
import io.oblevik.studio.app.test.`in`.adapter.mvc.ElementRequest
import io.oblevik.studio.app.test.`in`.adapter.mvc.UpdateTestCaseRequest
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.test.vo.ColumnDelimiter
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.enumConstant
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.objArrProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp

import tools.jackson.databind.ObjectMapper

internal class OblevikUpdateTestCase(
    private val facade: TestCaseFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator
) : McpTool {

    /**
     * name and elements are required and arguments is optional; the defaults named in the property
     * descriptions are the ones applied in buildRequest, toElement and toArgument.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_update_test",
        description =
            "Update an existing test case. Call oblevik_get_test first to see current state.\n" +
                "Provide full elements and arguments lists — missing items will be removed.",
        inputSchema = schema(
            "name" to strProp("Test case name"),
            "elements" to objArrProp(
                "Full list of elements",
                "code" to strProp("Element code"),
                "type" to enumProp("Element type (default: DECISION_TABLE)", ElementType.entries.map { it.name }),
                "expectedResult" to strProp("Optional expected result"),
                required = listOf("code")
            ),
            "arguments" to objArrProp(
                "Full list of arguments",
                "code" to strProp("Argument code"),
                "type" to strProp("Argument data type (default: string)"),
                "value" to strProp("Argument value (default: empty)"),
                "description" to strProp("Optional description"),
                required = listOf("code")
            ),
            "columnDelimiter" to enumProp(
                "Column delimiter (default: VERTICAL_BAR)",
                ColumnDelimiter.entries.map { it.name }
            ),
            required = listOf("name", "elements")
        )
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val request = validator.validate(buildRequest(arguments))
        // The name is not part of UpdateTestCaseRequest, so the validator never sees it; it is
        // read with str only when the command is built, after validation has passed.
        val result = facade.updateTestCase(request.toCommand(arguments.str("name")))
        return mapper.writeValueAsString(result)
    }

    /**
     * A missing columnDelimiter falls back to VERTICAL_BAR. A given one is matched against
     * ColumnDelimiter's constants by enumConstant, which also receives the field name.
     */
    private fun buildRequest(arguments: Map<String, Any?>) = UpdateTestCaseRequest(
        elements = parseElements(arguments),
        arguments = parseArguments(arguments),
        columnDelimiter = arguments.strOrNull("columnDelimiter")
            ?.let { enumConstant(ColumnDelimiter.values(), it, "columnDelimiter") }
            ?: ColumnDelimiter.VERTICAL_BAR
    )

    private fun parseElements(arguments: Map<String, Any?>): List<ElementRequest> =
        arguments.mapList("elements").map(::toElement)

    /**
     * Each entry of the arguments list is mapped through toArgument in the order it was sent.
     */
    private fun parseArguments(arguments: Map<String, Any?>): List<ArgumentRequest> =
        arguments.mapList("arguments").map(::toArgument)

    /**
     * An element with no type gets DECISION_TABLE, and expectedResult is passed on as given. For
     * example, {"code":"X"} becomes ElementRequest("X", DECISION_TABLE, null).
     */
    private fun toElement(e: Map<String, Any?>) = ElementRequest(
        code = e.str("code"),
        type = e.strOrNull("type")
            ?.let { enumConstant(ElementType.values(), it, "type") }
            ?: ElementType.DECISION_TABLE,
        expectedResult = e.strOrNull("expectedResult")
    )

    /**
     * Only code is taken as is; the other fields get defaults, so {"code":"a"} becomes
     * ArgumentRequest("a", "string", "", null). The type is free text here, not checked against a
     * list of constants.
     */
    private fun toArgument(a: Map<String, Any?>) = ArgumentRequest(
        code = a.str("code"),
        type = a.strOrNull("type") ?: "string",
        value = a.strOrNull("value") ?: "",
        description = a.strOrNull("description")
    )
}
