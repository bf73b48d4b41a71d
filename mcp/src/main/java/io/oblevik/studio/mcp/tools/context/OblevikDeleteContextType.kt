/*
 * Exposes an MCP tool that deletes one named context type from a profile through
 * ContextFacade.deleteContextType and returns the facade's result as JSON. execute validates the
 * profile code with getProfilesPort first, then builds the command from the arguments and
 * serializes whatever the facade returns. Unlike the usage-aware delete helpers, no usage lookup
 * happens here.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.context.dto.DeleteContextTypeCommand
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikDeleteContextType(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * Both name and profileCode are required, and the tool is flagged destructive for MCP clients.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_delete_context_type",
        description = "Delete a context type by name.",
        inputSchema = schema(
            "name" to strProp("Context type name to delete"),
            "profileCode" to strProp("Profile code, case-sensitive (e.g. 'DEMO') (required)"),
            required = listOf("name", "profileCode"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The profile is validated before the command is built, so an empty or blank name is read
        // only after this check.
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        val result = facade.deleteContextType(buildCommand(arguments))
        return mapper.writeValueAsString(result)
    }

    /**
     * notBlank is applied to each argument, so a missing or blank name or profileCode is not
     * passed on to the facade.
     */
    private fun buildCommand(arguments: Map<String, Any?>): DeleteContextTypeCommand {
        return DeleteContextTypeCommand(
            name = arguments.notBlank("name"),
            profileCode = arguments.notBlank("profileCode"),
        )
    }
}
