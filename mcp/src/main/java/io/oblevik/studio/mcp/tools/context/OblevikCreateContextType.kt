/*
 * Creates a context type in a profile from a loosely typed argument map. execute first checks the
 * profile code through GetProfilesPort. It then builds a CreateContextTypeRequest with
 * buildRequest, which uses parseAttributes and toAttribute, and passes that request through
 * McpRequestValidator. The validated request becomes a command carrying the profile code, goes to
 * ContextFacade.createContextType, and the result is returned as a JSON string. The definition's
 * schema advertises the same fields that the builders read.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.context.`in`.adapter.mvc.CreateContextTypeRequest
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.domain.context.GmoPersistenceTriggerType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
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

class OblevikCreateContextType(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * At the top level only name and profileCode are marked required, so attributes may be left
     * out. Inside each attribute, name, type and multiValue are marked required, although
     * toAttribute still fills in defaults for type and multiValue.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_create_context_type",
        description = """
            Create a new context type with attributes.
            Each attribute requires: name, type (e.g. 'string', 'integer'), multiValue (boolean).
            Only attributes typed with another context type may set multiValue=true.
            Descriptions must not start with '=', '+', '-' or '@'.
        """.trimIndent(),
        inputSchema = schema(
            "name" to strProp("Context type name"),
            "description" to strProp("Optional description, must not start with '=', '+', '-' or '@'"),
            "gmoTableName" to strProp("Optional GMO table name"),
            "attributes" to objArrProp(
                "List of attributes",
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

    /**
     * The profile is checked before the request is built or validated.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        // The profile code is read with notBlank here and again when the command is built. Both
        // reads use the same map, so they yield the same value.
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        // The command is built from the request returned by the validator, not from the raw
        // arguments.
        val request = validator.validate(buildRequest(arguments))
        // The request built from the arguments holds no profile code, so the code is supplied here
        // when the request is turned into a command.
        val result = facade.createContextType(
            request.toCommand(profileCode = arguments.notBlank("profileCode")),
        )
        // The facade result is written out whole by the injected mapper.
        return mapper.writeValueAsString(result)
    }

    private fun buildRequest(arguments: Map<String, Any?>): CreateContextTypeRequest {
        // Only the context type's name is read with str. Description and gmoTableName are read
        // with strOrNull, so they may be null when absent.
        return CreateContextTypeRequest(
            contextType = CreateContextTypeRequest.ContextType(
                name = arguments.str("name"),
                description = arguments.strOrNull("description"),
                gmoTableName = arguments.strOrNull("gmoTableName"),
                attributes = parseAttributes(arguments),
            ),
        )
    }

    private fun parseAttributes(arguments: Map<String, Any?>): List<CreateContextTypeRequest.ContextTypeAttribute> {
        // Attributes are mapped one by one, keeping the caller's order.
        return arguments.mapList("attributes").map(::toAttribute)
    }

    private fun toAttribute(attr: Map<String, Any?>): CreateContextTypeRequest.ContextTypeAttribute {
        // Example: an attribute given as only {"name": "code"} becomes type "string", multiValue
        // false and trigger NO, with null description and column name.
        return CreateContextTypeRequest.ContextTypeAttribute(
            name = attr.str("name"),
            description = attr.strOrNull("description"),
            type = attr.strOrNull("type") ?: "string",
            multiValue = attr.boolOr("multiValue", false),
            gmoPersistenceTriggerType = attr.enumOr("gmoPersistenceTriggerType", GmoPersistenceTriggerType.NO),
            gmoColumnName = attr.strOrNull("gmoColumnName"),
        )
    }
}
