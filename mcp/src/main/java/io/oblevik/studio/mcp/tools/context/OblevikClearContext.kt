/*
 * Exposes an MCP tool that removes every context type from one profile through
 * ContextFacade.clearContext and returns the facade's result as JSON. execute checks the profile
 * code against getProfilesPort before it builds the query and calls the facade. The profileCode
 * argument is read twice, once for that check and once in buildQuery.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.context.dto.ClearContextQuery
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikClearContext(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The destructive flag and the schema's required list tell MCP clients that profileCode is
     * mandatory and the call deletes data.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_clear_context",
        description = "Remove all context types from a profile. WARNING: This is destructive and irreversible.",
        inputSchema = schema(
            "profileCode" to strProp("Profile code, case-sensitive (e.g. 'DEMO') (required)"),
            required = listOf("profileCode"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // This check runs before clearContext, so the profile code is vetted before any context is
        // removed.
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        val result = facade.clearContext(buildQuery(arguments))
        return mapper.writeValueAsString(result)
    }

    private fun buildQuery(arguments: Map<String, Any?>): ClearContextQuery {
        return ClearContextQuery(profileCode = arguments.notBlank("profileCode"))
    }
}
