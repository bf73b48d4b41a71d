/*
 * Implements a read-only MCP tool that returns a decision table's change history as JSON. It
 * validates the optional profile code, builds a history query from the code and the profile, and
 * serializes whatever the facade returns.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableHistoryQuery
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

class OblevikGetDecisionTableHistory(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_get_decision_table_history",
        description = "Get the change history of a decision table (also known as parameter in Oblevik). " +
            "Returns a list of history events with author, date, operation and state snapshots.",
        inputSchema = schema(
            "code" to strProp("Decision table code"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("code"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The validation runs before the query is built, so a rejected profile code stops the call
        // before any history lookup.
        validateProfileCode(nullOrNotBlank(arguments, "profileCode"), getProfilesPort)

        val result = facade.getDecisionTableHistory(buildQuery(arguments))
        return mapper.writeValueAsString(result)
    }

    /**
     * The code argument must be present and not blank, while the profile code may be left out.
     */
    private fun buildQuery(arguments: Map<String, Any?>) = GetDecisionTableHistoryQuery(
        code = notBlank(arguments, "code"),
        profileCode = nullOrNotBlank(arguments, "profileCode"),
    )
}
