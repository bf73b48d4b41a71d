/*
 * Returns a function's change history as JSON: execute checks the optional profile code, builds a
 * GetFunctionHistoryQuery from code and profileCode and serializes the facade's result.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.dto.GetFunctionHistoryQuery
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikGetFunctionHistory(
    private val facade: FunctionFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The schema marks only code as required, but the description tells callers that profileCode
     * is needed for functions that belong to a profile.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_get_function_history",
        description = "Get the change history of a function. Returns a list of history events with author, date, operation and state snapshots.",
        inputSchema = schema(
            "code" to strProp("Function code, e.g. 'demo.motor.calculate.premium'"),
            "profileCode" to strProp("Optional profile code \u2014 required when the function belongs to a profile"),
            required = listOf("code"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // profileCode is read with strOrNull rather than nullOrNotBlank, and the same reader feeds
        // both this check and the query.
        validateProfileCode(arguments.strOrNull("profileCode"), getProfilesPort)
        val result = facade.getFunctionHistory(buildQuery(arguments))
        return mapper.writeValueAsString(result)
    }

    private fun buildQuery(arguments: Map<String, Any?>) = GetFunctionHistoryQuery(
        code = arguments.notBlank("code"),
        profileCode = arguments.strOrNull("profileCode"),
    )
}
