/*
 * Returns one function's source and metadata as JSON. execute checks the optional profile code,
 * builds a GetFunctionQuery asking for a single version and serializes whatever the facade
 * returns.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.dto.GetFunctionQuery
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikGetFunction(
    private val facade: FunctionFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * readOnly = true marks this tool as not changing data; only code is required by the schema.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_get_function",
        description = "Get function source code (Groovy/Python) and metadata.",
        inputSchema = schema(
            "code" to strProp("Function code, e.g. 'demo.motor.calculate.premium'"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("code"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // profileCode is read with nullOrNotBlank both here and in buildQuery, so the profile
        // check and the query see the same value.
        validateProfileCode(arguments.nullOrNotBlank("profileCode"), getProfilesPort)
        val result = facade.getFunction(buildQuery(arguments))
        return mapper.writeValueAsString(result)
    }

    /**
     * listAllVersions is false and asOf and atVersion are null, so only one version is requested.
     * Use oblevik_get_function_history for past states.
     */
    private fun buildQuery(arguments: Map<String, Any?>) = GetFunctionQuery(
        code = arguments.str("code"),
        profileCode = arguments.nullOrNotBlank("profileCode"),
        listAllVersions = false,
        asOf = null,
        atVersion = null,
    )
}
