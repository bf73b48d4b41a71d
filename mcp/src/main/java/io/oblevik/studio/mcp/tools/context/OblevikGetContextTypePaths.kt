/*
 * Read-only MCP tool that returns a profile's context type paths as JSON. execute passes the
 * profile code to validateProfileCode with getProfilesPort before querying. It then serializes the
 * facade's answer with the mapper as it comes, adding no fields of its own.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.context.dto.GetContextTypePathsQuery
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikGetContextTypePaths(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * readOnly is set here, and execute writes nothing itself, unlike the export tool.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_get_context_type_paths",
        description = "Get all context type paths (list of type names/paths).",
        inputSchema = schema(
            "profileCode" to strProp("Profile code, case-sensitive (e.g. 'DEMO') (required)"),
            required = listOf("profileCode"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        return mapper.writeValueAsString(facade.getContextTypePaths(buildQuery(arguments)))
    }

    /**
     * The query reads profileCode again through notBlank, so it carries the same value that
     * execute validated.
     */
    private fun buildQuery(arguments: Map<String, Any?>) = GetContextTypePathsQuery(
        profileCode = arguments.notBlank("profileCode"),
    )
}
