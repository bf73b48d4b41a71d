/*
 * Exposes a read-only MCP tool that takes no arguments and returns the facade's profile list
 * serialised to JSON. The other profile tools' descriptions point callers here to find exact
 * profile codes.
 */
package io.oblevik.studio.mcp.tools.profile

import io.oblevik.studio.app.profile.ProfileFacade
import io.oblevik.studio.app.profile.dto.GetProfilesQuery
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.schema

import tools.jackson.databind.ObjectMapper

class OblevikListProfiles(private val facade: ProfileFacade, private val mapper: ObjectMapper) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_list_profiles",
        description = """
        List all available profiles with their codes, descriptions and default tag settings.
        Use this to discover valid profileCode values before calling other tools that require profileCode.
        """.trimIndent(),
        inputSchema = schema(properties = emptyArray()),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The incoming arguments are ignored, and the query is built with its default values.
        val result = facade.getProfiles(GetProfilesQuery())
        return mapper.writeValueAsString(result)
    }
}
