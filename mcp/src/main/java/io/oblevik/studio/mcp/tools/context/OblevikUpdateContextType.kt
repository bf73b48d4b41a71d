/*
 * Implements the MCP tool that replaces the definition of an existing context type. execute checks
 * the profile code first and then turns the untyped argument map into an UpdateContextTypeRequest.
 * It runs that request through McpRequestValidator, converts it into a command addressed by the
 * current name and profile code, hands it to ContextFacade and returns the result as JSON. The
 * attributes argument is the complete new list, so callers must resend every attribute they want
 * to keep.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.context.`in`.adapter.mvc.UpdateContextTypeRequest
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.domain.context.GmoPersistenceTriggerType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.enumOr
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.objArrProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

internal class OblevikUpdateContextType(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The schema marks type and multiValue as required for each attribute, yet toAttribute still
     * supplies defaults when they are absent.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_update_context_type",
        description = """
            Update an existing context type. Call oblevik_list_context_types first to see current state.
            Provide the full attributes list — attributes not listed will be removed.
        """.trimIndent(),
        inputSchema = schema(
            "name" to strProp("Current context type name"),
            "newName" to strProp("New name (optional, omit to keep current)"),
            "description" to strProp("Optional description"),
            "gmoTableName" to strProp("Optional GMO table name"),
            "attributes" to objArrProp(
                "Full list of attributes — attributes not listed will be removed",
                "name" to strProp("Attribute name"),
                "type" to strProp("Attribute type: a simple type ('string', 'integer', ...) or another context type name"),
                "multiValue" to boolProp("Allowed only when type is another context type, not a simple type"),
                "description" to strProp("Optional description, must not start with '=', '+', '-' or '@'"),
                "gmoPersistenceTriggerType" to enumProp("Optional, defaults to NO", GmoPersistenceTriggerType.entries.map { it.name }),
                "gmoColumnName" to strProp("Optional GMO column name"),
                required = listOf("name", "type", "multiValue"),
            ),
            "profileCode" to strProp("Profile code, case-sensitive (e.g. 'DEMO') (required)"),
            required = listOf("name", "profileCode"),
        ),
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // This runs before the request is built, so a bad profile code is reported before any
        // attribute parsing or validation happens.
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        // The name argument selects the existing type, while newName travels inside the request.
        // For example, name 'Order' with newName 'Purchase' targets 'Order' and puts 'Purchase' in
        // the request, and omitting newName leaves the request name null.
        val result = facade.updateContextType(request.toCommand(arguments.notBlank("name"), arguments.notBlank("profileCode")))
        return mapper.writeValueAsString(result)
    }

    private fun buildRequest(arguments: Map<String, Any?>) = UpdateContextTypeRequest(
        contextType = UpdateContextTypeRequest.ContextType(
            name = arguments.strOrNull("newName"),
            description = arguments.strOrNull("description"),
            gmoTableName = arguments.strOrNull("gmoTableName"),
            attributes = parseAttributes(arguments),
        ),
    )

    /**
     * Maps each entry of the attributes array in order, so the request keeps the caller's
     * attribute order.
     */
    private fun parseAttributes(arguments: Map<String, Any?>): List<UpdateContextTypeRequest.ContextTypeAttribute> =
        arguments.mapList("attributes").map(::toAttribute)

    /**
     * Absent optional keys fall back to defaults: an entry of just {name: 'id'} becomes type
     * 'string', multiValue false and gmoPersistenceTriggerType NO, with null description and
     * column name. The name is read with str rather than strOrNull.
     */
    private fun toAttribute(attr: Map<String, Any?>) = UpdateContextTypeRequest.ContextTypeAttribute(
        name = attr.str("name"),
        description = attr.strOrNull("description"),
        type = attr.strOrNull("type") ?: "string",
        multiValue = attr.boolOr("multiValue", false),
        gmoPersistenceTriggerType = attr.enumOr("gmoPersistenceTriggerType", GmoPersistenceTriggerType.NO),
        gmoColumnName = attr.strOrNull("gmoColumnName"),
    )
}
