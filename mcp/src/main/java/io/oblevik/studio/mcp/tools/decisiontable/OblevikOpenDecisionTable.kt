/*
 * Exposes opening a decision table in the current work session as an MCP tool. execute reads the
 * required code and the optional profile code, checks the profile, sends both in an
 * OpenDecisionTableCommand to the facade and returns the facade's result as JSON.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.OpenDecisionTableCommand
import io.oblevik.studio.app.decisiontables.dto.OpenDecisionTableResult
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikOpenDecisionTable(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * Unlike the listing tool, this definition does not set readOnly, and the schema requires only
     * code.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_open_decision_table",
        description = """Open a decision table for editing in the current work session.
Must be called before oblevik_get_decision_table_matrix and oblevik_update_decision_table_matrix
to ensure row ids returned by search reflect the working copy (not the published HEAD).
Safe to call multiple times — if already open in the session, returns current state.""",
        inputSchema = schema(
            "code" to strProp("Decision table code"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("code"),
        ),
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // profileCode is read once, and that same value is both checked and placed in the command,
        // so the facade receives exactly the checked value.
        val profileCode = nullOrNotBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        // notBlank reads code inside the command construction, after validateProfileCode has
        // already run on the profile.
        val result: OpenDecisionTableResult = facade.openDecisionTable(
            OpenDecisionTableCommand(notBlank(arguments, "code"), profileCode)
        )
        return mapper.writeValueAsString(result)
    }
}
