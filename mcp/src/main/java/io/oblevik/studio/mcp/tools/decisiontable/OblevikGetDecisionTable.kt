/*
 * Implements a read-only MCP tool that returns one decision table's definition as JSON. execute
 * validates the optional profile code, builds a query from the arguments, passes it to the facade
 * and serializes the result without reshaping it.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableQuery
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

/**
 * Read-only MCP tool returning a decision table's definition. Data rows come from
 * oblevik_get_decision_table_matrix.
 */
class OblevikGetDecisionTable(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_get_decision_table",
        description = "Get decision table (also known as parameter in Oblevik) definition: columns, types, matchers and metadata. " +
            "Use oblevik_get_decision_table_matrix to retrieve data rows.",
        inputSchema = schema(
            "code" to strProp("Full table code, e.g. 'demo.motor.coverage.bi.tariff'"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("code"),
        ),
        readOnly = true,
    )

    /**
     * The profile is checked before the query is built, so a rejected profile code means the
     * facade is never called.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        validateProfileCode(nullOrNotBlank(arguments, "profileCode"), getProfilesPort)

        val query = buildQuery(arguments)
        val result = facade.getDecisionTable(query)
        // The response shape is whatever the facade result serializes to.
        return mapper.writeValueAsString(result)
    }

    /**
     * The code must be present and not blank. The last three query fields are passed by position
     * as false, null and null, and their meaning is defined by GetDecisionTableQuery.
     */
    private fun buildQuery(arguments: Map<String, Any?>) = GetDecisionTableQuery(
        code = notBlank(arguments, "code"),
        profileCode = nullOrNotBlank(arguments, "profileCode"),
        false,
        null,
        null,
    )
}
