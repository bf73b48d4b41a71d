/*
 * Exposes renaming a decision table's code as an MCP tool. execute wraps newCode in a
 * RenameDecisionTableRequest and validates it, then reads oldCode and the optional profile code
 * and checks the profile. It passes old code, validated new code and profile in a
 * RenameDecisionTableCommand to the facade and serializes the result to JSON.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.RenameDecisionTableCommand
import io.oblevik.studio.app.decisiontables.dto.RenameDecisionTableResult
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.RenameDecisionTableRequest
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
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

class OblevikRenameDecisionTable(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_rename_decision_table",
        description = "Rename a decision table (also known as parameter in Oblevik) — change its code. " +
            "The old code is replaced by the new code.",
        inputSchema = schema(
            "oldCode" to strProp("Current decision table code"),
            "newCode" to strProp("New decision table code"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("oldCode", "newCode"),
        ),
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // newCode is validated before oldCode or the profile is examined. The command takes the
        // new code from the validated request rather than from the raw arguments.
        val request = validator.validate(buildRequest(arguments))
        val oldCode = notBlank(arguments, "oldCode")
        val profileCode = nullOrNotBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val result: RenameDecisionTableResult = facade.renameDecisionTable(
            RenameDecisionTableCommand(oldCode, request.code, profileCode)
        )
        return mapper.writeValueAsString(result)
    }

    /**
     * Unlike oldCode, newCode is read with str instead of notBlank. The request built here is the
     * object that execute validates.
     */
    private fun buildRequest(arguments: Map<String, Any?>): RenameDecisionTableRequest =
        RenameDecisionTableRequest(code = str(arguments, "newCode"))
}
