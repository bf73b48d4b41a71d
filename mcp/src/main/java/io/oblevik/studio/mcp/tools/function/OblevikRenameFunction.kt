/*
 * Exposes an MCP tool that changes a function's code from oldCode to newCode within an optional
 * profile. execute checks the profile code and validates a RenameFunctionRequest that carries only
 * the new code. It then turns the request into a command together with the old code and the
 * profile, runs it on the facade and returns the result as JSON. Unlike the listing tool, its
 * definition does not set readOnly.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.`in`.adapter.mvc.RenameFunctionRequest
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikRenameFunction(
    private val facade: FunctionFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_rename_function",
        description = "Rename a function (change its code). The old code is replaced by the new code.",
        inputSchema = schema(
            "oldCode" to strProp("Current function code"),
            "newCode" to strProp("New function code"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("oldCode", "newCode")
        )
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = nullOrNotBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        // The order matters: the profile check runs first, then request validation, and oldCode is
        // read only afterwards when the command is built. So an invalid newCode is reported before
        // a blank oldCode is detected.
        val request = validator.validate(buildRequest(arguments))

        val result = facade.renameFunction(
            request.toCommand(
                oldCode = notBlank(arguments, "oldCode"),
                profileCode = profileCode
            )
        )
        // Whatever renameFunction returns is serialized as it is.
        return mapper.writeValueAsString(result)
    }

    /**
     * newCode is read with str, not notBlank as oldCode is, so this method does not check it for
     * blanks; any such check is left to validator.validate.
     */
    private fun buildRequest(arguments: Map<String, Any?>) = RenameFunctionRequest(
        newCode = arguments.str("newCode")
    )
}
