/*
 * Answers the oblevik_get_context_type tool call. execute reads name and profileCode through
 * notBlank and validates the profile code against the profiles port. It then asks the facade for
 * that profile's full context type list and serializes the single entry whose name matches. If no
 * entry matches, the call returns a JSON object with an error key instead of throwing.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.context.dto.GetContextTypeListQuery
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

/**
 * Looks up one context type by fetching the profile's whole list and filtering it here.
 */
class OblevikGetContextType(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The schema marks both name and profileCode as required, yet execute still reads each one
     * through notBlank itself.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_get_context_type",
        description = "Get details of a specific context type by name.",
        inputSchema = schema(
            "name" to strProp("Context type name"),
            "profileCode" to strProp("Profile code, case-sensitive (e.g. 'DEMO') (required)"),
            required = listOf("name", "profileCode"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The name is read before the profile code is checked.
        val name = arguments.notBlank("name")
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        // buildQuery reads profileCode a second time rather than reusing the value just validated.
        val all = facade.getContextTypeList(buildQuery(arguments))
        // Exact, case-sensitive comparison; if several entries share the name, the first in list
        // order wins.
        val match = all.find { it.name == name }
            ?: return mapper.writeValueAsString(mapOf("error" to "Context type '$name' not found"))
        // The matched entry is serialized whole, in whatever shape Jackson gives its type.
        return mapper.writeValueAsString(match)
    }

    private fun buildQuery(arguments: Map<String, Any?>) = GetContextTypeListQuery(
        profileCode = arguments.notBlank("profileCode"),
    )
}
