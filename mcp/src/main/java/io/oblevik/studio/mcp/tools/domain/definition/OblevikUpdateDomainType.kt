/*
 * Creates or updates a domain type in a single call. It decides which by checking whether the
 * given code already exists in the profile's domain definition. The raw argument map is turned
 * into the matching request DTO, run through the validator, and converted to a facade command. The
 * facade's result is then serialised to JSON. Both request builders share the same defaults for
 * component visibility, attribute ordering and default values, so an omitted field means the same
 * thing on either path.
 */
package io.oblevik.studio.mcp.tools.domain.definition

import io.oblevik.studio.app.hdomain.dto.GetDomainDefinitionQuery
import io.oblevik.studio.app.hdomain.`in`.adapter.mvc.CreateDomainTypeRequest
import io.oblevik.studio.app.hdomain.`in`.adapter.mvc.DomainAttributeValue
import io.oblevik.studio.app.hdomain.`in`.adapter.mvc.UpdateDomainTypeRequest
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.domain.hdomain.DomainAttributeValueAction
import io.oblevik.studio.domain.hdomain.DomainAttributeValueType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.enumConstant
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.intOrNull
import io.oblevik.studio.mcp.tools.intProp
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.objArrProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

/**
 * Unified tool for creating or updating a domain type. The domain type and all of its components /
 * attributes are managed in a single call.
 */
class OblevikUpdateDomainType(
    private val facade: DomainFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * The enum choices in the schema are generated from DomainAttributeValueType and
     * DomainAttributeValueAction entries. Adding a constant to either enum therefore widens the
     * advertised values without editing this definition. Only code, name and profileCode are
     * required at the top level.
     */
    override val definition: McpToolDefinition = McpToolDefinition(
        name = "oblevik_update_domain_type",
        description = """
            Create or update a domain type definition (schema).
            Call oblevik_get_domain_definition first to see existing types.
            Components reference other type codes (those types must exist first).
            Attribute action values: SET_TO_ALL (default), NO_CHANGES, ADD_NEW_DEFAULT.
        """.trimIndent(),
        inputSchema = schema(
            "code" to strProp("Domain type code"),
            "name" to strProp("Display name"),
            "description" to strProp("Optional description"),
            "profileCode" to strProp("Profile code (required)"),
            "components" to objArrProp(
                "Child type references: [{code, name, typeCode, inTree}]",
                "code" to strProp("Component code"),
                "name" to strProp("Component display name"),
                "typeCode" to strProp("Code of the referenced domain type"),
                "inTree" to boolProp("Show the component in the domain configuration tree. Default: false"),
                required = listOf("code", "name", "typeCode"),
            ),
            "attributes" to objArrProp(
                "Attribute definitions: [{code, name, defaultValue?, defaultValueType?, action?, attributeOrder?, groupOrder?}]",
                "code" to strProp("Attribute code"),
                "name" to strProp("Attribute display name"),
                "defaultValue" to strProp("Default value"),
                "defaultValueType" to enumProp(
                    "Type of the default value. Default: LITERAL",
                    DomainAttributeValueType.entries.map { it.name },
                ),
                "action" to enumProp(
                    "How the default value is applied to existing elements. Default: SET_TO_ALL",
                    DomainAttributeValueAction.entries.map { it.name },
                ),
                "attributeOrder" to intProp("Order among attributes. Default: position in the list"),
                "groupOrder" to intProp("Order of the attribute's group. Default: 0"),
                "description" to strProp("Optional description"),
                "group" to strProp("Optional group name"),
                required = listOf("code", "name"),
            ),
            required = listOf("code", "name", "profileCode"),
        ),
    )

    /**
     * The profile code is checked before the domain definition is queried. The query result alone
     * decides between the update path and the create path.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        val code = arguments.str("code")
        // Whatever notBlank returns is what gets checked by validateProfileCode against
        // getProfilesPort. The same value is then used for both the lookup and the command.
        val profileCode = notBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        // Existence is decided by exact, case-sensitive code equality among the profile's domain
        // types. For example, "Order" does not match an existing "order", so such a call goes down
        // the create path.
        val exists = facade.getDomainDefinition(GetDomainDefinitionQuery(profileCode))
            .domainTypes.any { it.code == code }
        return if (exists) {
            // On the update path, toCommand takes the code and profile code in addition to the
            // validated request.
            val checked = validator.validate(buildUpdateRequest(arguments))
            mapper.writeValueAsString(facade.updateDomainType(checked.toCommand(code, profileCode)))
        } else {
            // On the create path, toCommand needs only the profile code, because the type code
            // travels inside the request.
            val checked = validator.validate(buildCreateRequest(arguments))
            mapper.writeValueAsString(facade.createDomainType(checked.toCommand(profileCode)))
        }
    }

    /**
     * The attribute argument "name" is mapped to title here, while the create request keeps it as
     * name. Each component's id and each attribute's linkedCode are filled from that element's own
     * code. If attributeOrder is omitted, it defaults to the 1-based list position, so the third
     * attribute gets 3. A missing groupOrder becomes 0. A missing action becomes SET_TO_ALL; a
     * present one is resolved with enumConstant against the DomainAttributeValueAction entries.
     */
    private fun buildUpdateRequest(args: Map<String, Any?>): UpdateDomainTypeRequest = UpdateDomainTypeRequest(
        code = args.str("code"),
        name = args.str("name"),
        description = args.strOrNull("description"),
        components = args.mapList("components").map { c ->
            UpdateDomainTypeRequest.DomainComponent(
                code = c.str("code"),
                name = c.str("name"),
                typeCode = c.str("typeCode"),
                id = c.strOrNull("code").orEmpty(), // the component code doubles as its id
                inTree = c.boolOr("inTree", false),
            )
        },
        attributes = args.mapList("attributes").mapIndexed { idx, a ->
            UpdateDomainTypeRequest.DomainAttribute(
                code = a.str("code"),
                title = a.str("name"),
                attributeOrder = a.intOrNull("attributeOrder") ?: (idx + 1),
                groupOrder = a.intOrNull("groupOrder") ?: 0,
                defaultValue = resolveDefaultValue(a),
                linkedCode = a.strOrNull("code").orEmpty(), // the attribute code doubles as its linked code
                action = a.strOrNull("action")?.let { enumConstant(DomainAttributeValueAction.entries.toTypedArray(), it, "action") }
                    ?: DomainAttributeValueAction.SET_TO_ALL,
                description = a.strOrNull("description"),
                group = a.strOrNull("group"),
            )
        },
    )

    /**
     * Mirrors buildUpdateRequest but carries no component id, no linkedCode and no action. Any
     * action supplied in the arguments is therefore not read on this path. Ordering and
     * default-value rules are the same as in the update request: an attribute without
     * attributeOrder takes its 1-based position, and inTree defaults to false.
     */
    private fun buildCreateRequest(args: Map<String, Any?>): CreateDomainTypeRequest = CreateDomainTypeRequest(
        code = args.str("code"),
        name = args.str("name"),
        description = args.strOrNull("description"),
        components = args.mapList("components").map { c ->
            CreateDomainTypeRequest.DomainComponent(
                code = c.str("code"),
                name = c.str("name"),
                typeCode = c.str("typeCode"),
                inTree = c.boolOr("inTree", false),
            )
        },
        attributes = args.mapList("attributes").mapIndexed { idx, a ->
            CreateDomainTypeRequest.DomainAttribute(
                code = a.str("code"),
                name = a.str("name"),
                attributeOrder = a.intOrNull("attributeOrder") ?: (idx + 1),
                groupOrder = a.intOrNull("groupOrder") ?: 0,
                defaultValue = resolveDefaultValue(a),
                description = a.strOrNull("description"),
                group = a.strOrNull("group"),
            )
        },
    )

    /**
     * Every attribute gets a DomainAttributeValue even when no default is supplied. For example,
     * {code: "x", name: "X"} yields type LITERAL and an empty string as its value. A supplied
     * defaultValueType is resolved with enumConstant against the DomainAttributeValueType entries.
     */
    private fun resolveDefaultValue(a: Map<String, Any?>): DomainAttributeValue = DomainAttributeValue(
        type = a.strOrNull("defaultValueType")?.let { enumConstant(DomainAttributeValueType.entries.toTypedArray(), it, "defaultValueType") }
            ?: DomainAttributeValueType.LITERAL,
        value = a.strOrNull("defaultValue") ?: "",
    )
}
