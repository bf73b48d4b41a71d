/*
 * Returns the facade's context type list for one profile as JSON. The profile code is read with
 * notBlank and checked through validateProfileCode and getProfilesPort. Only then is it wrapped in
 * a GetContextTypeListQuery, and the mapper writes the facade's result straight into the response
 * string.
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
 * Read-only tool listing every context type of a profile; it sends the same query as
 * oblevik_get_context_type but returns the list unfiltered.
 */
class OblevikListContextTypes(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The description promises attributes for each type; what each entry holds depends on the
     * facade's result, since this tool adds nothing to it.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_list_context_types",
        description = "List all context types with their attributes.",
        inputSchema = schema(
            "profileCode" to strProp("Profile code, case-sensitive (e.g. 'DEMO') (required)"),
            required = listOf("profileCode"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // buildQuery repeats the same notBlank read, so validation and the query both see one
        // profile code.
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        return mapper.writeValueAsString(facade.getContextTypeList(buildQuery(arguments)))
    }

    private fun buildQuery(arguments: Map<String, Any?>) = GetContextTypeListQuery(
        profileCode = arguments.notBlank("profileCode"),
    )
}
