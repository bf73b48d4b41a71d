/*
 * Renames a flow through FlowFacade. execute checks the optional profile code and builds a
 * RenameFlowRequest holding only the new code. It passes that request through McpRequestValidator,
 * then turns the validated request into a command together with the old code and the profile code.
 * The RenameFlowResult is returned as JSON.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.studio.app.flow.dto.RenameFlowResult
import io.oblevik.studio.app.flow.`in`.adapter.mvc.RenameFlowRequest
import io.oblevik.studio.app.flow.usecase.FlowFacade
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

class OblevikRenameFlow(
    private val facade: FlowFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_rename_flow",
        description = "Rename a flow (change its code). The old code is replaced by the new code.",
        inputSchema = schema(
            "oldCode" to strProp("Current flow code"),
            "newCode" to strProp("New flow code"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("oldCode", "newCode"),
        ),
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // profileCode is read once and reused for both the check and the command, so the two
        // cannot see different values.
        val profileCode = arguments.nullOrNotBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        // Only newCode goes through the validator. oldCode is checked solely by notBlank when the
        // command is built.
        val request = validator.validate(buildRequest(arguments))
        // The request returned by validate supplies newCode, and oldCode and profileCode are
        // passed into toCommand alongside it.
        val result: RenameFlowResult = facade.renameFlow(
            request.toCommand(arguments.notBlank("oldCode"), profileCode)
        )
        return mapper.writeValueAsString(result)
    }

    private fun buildRequest(arguments: Map<String, Any?>): RenameFlowRequest =
        RenameFlowRequest(
            newCode = arguments.str("newCode"),
        )
}
