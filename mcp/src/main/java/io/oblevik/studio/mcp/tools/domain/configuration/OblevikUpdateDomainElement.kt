/*
 * Updates one domain configuration element for a profile by merging the caller's partial changes
 * onto the element's current state and returning the update result as JSON. execute checks the
 * profile, loads the current element details, and rejects attribute codes the element lacks. It
 * then builds a full update request from those details: mergeAttributes, mergeDynamicAttributes
 * and toDynamicAttribute overlay the supplied entries, and attributeValue converts each raw value.
 * The details must be loaded before the request is built, because every omitted field is filled
 * from them.
 */
package io.oblevik.studio.mcp.tools.domain.configuration

import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.domainconfiguration.`in`.adapter.mvc.UpdateDomainConfigurationElementRequest
import io.oblevik.studio.app.domainconfiguration.`in`.port.GetDomainConfigurationElementDetailsQuery
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.domain.domainconfiguration.DomainConfigurationElementDetails
import io.oblevik.studio.domain.hdomain.DomainAttributeValueType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.validateProfileCode
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.enumOr
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.objArrProp
import io.oblevik.studio.mcp.tools.schema

import tools.jackson.databind.ObjectMapper

class OblevikUpdateDomainElement(
    private val facade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * The value-type enum lists come from DomainAttributeValueType.entries, so the schema offers
     * exactly the enum's names; the required list matches the fields read with str and notBlank in
     * execute and buildRequest.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_update_domain_element",
        description = """
            Update a domain element. Fetches the current state and merges the given changes into it,
            so omitted fields keep their current values.
            - attributes: only listed codes change; an entry without 'value' clears that attribute
            - dynamicAttributes: listed codes are added or updated; {code, remove: true} deletes one
            - tags/description: omitted -> unchanged
            Attribute value types: LITERAL (plain value), FUNCTION (${"$"}f), UTIL_FUNCTION (${"$"}u),
            PARAMETER (${"$"}p), FLOW (${"$"}w).
        """.trimIndent(),
        inputSchema = schema(
            "path" to strProp("Full element path from the tree, e.g. '/PLANS[FULL]/COVERAGES[BI]/'"),
            "code" to strProp("Element code"),
            "name" to strProp("Element display name"),
            "description" to strProp("Optional description; omit to keep the current one"),
            "tags" to strArrProp("Optional tags; omit to keep current tags, pass full list to replace"),
            "attributes" to objArrProp(
                "Standard attributes to change: [{code, value?, type?}]. Unlisted " +
                        "attributes keep their values; an entry without 'value' clears the attribute.",
                "code" to strProp("Attribute code"),
                "value" to strProp("New value for the attribute"),
                "type" to enumProp(
                    "Value type: LITERAL (default), FUNCTION, PARAMETER, FLOW, UTIL_FUNCTION",
                    DomainAttributeValueType.entries.map { it.name }
                ),
                required = listOf("code"),
            ),
            "dynamicAttributes" to objArrProp(
                "Dynamic attributes to add/update: [{code, name?, value?, type?, description?, remove?}]. " +
                        "Unlisted attributes are kept; {code, remove: true} deletes one",
                "code" to strProp("Dynamic attribute code"),
                "name" to strProp("Display name (required when the dynamic attribute is new)"),
                "value" to strProp("New value for the attribute"),
                "type" to enumProp(
                    "Value type: LITERAL (default), FUNCTION, PARAMETER, FLOW, UTIL_FUNCTION",
                    DomainAttributeValueType.entries.map { it.name }
                ),
                "description" to strProp("Optional description"),
                "remove" to boolProp("Delete this dynamic attribute. Default: false"),
                required = listOf("code"),
            ),
            "profileCode" to strProp("Profile code (required)"),
            required = listOf("path", "code", "name", "profileCode"),
        ),
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.notBlank("profileCode")
        // The profile is checked before the element lookup, so an invalid profile code stops the
        // call before any data is read or written.
        validateProfileCode(profileCode, getProfilesPort)
        val details = facade.getDomainConfigurationElementDetails(
            GetDomainConfigurationElementDetailsQuery(arguments.str("path"), profileCode, false, null, null)
        )
        // Unknown standard attribute codes end the call early with a JSON error string rather than
        // an exception, and no update command is sent.
        unknownAttributesError(arguments, details)?.let { return it }
        // Validation runs on the merged request, so its constraints apply to the element's full
        // resulting state, not only to the fields the caller supplied.
        val request = validator.validate(buildRequest(arguments, details))
        val result = facade.updateDomainConfigurationElement(request.toCommand(profileCode))
        return mapper.writeValueAsString(result)
    }

    private fun unknownAttributesError(
        arguments: Map<String, Any?>,
        details: DomainConfigurationElementDetails,
    ): String? {
        // Only standard attributes are checked, because dynamic attributes may legitimately be
        // new; for example, known {A, B} and given [A, C] yields "Attributes C not found.
        // Available: A, B".
        val known = details.attributes.map { it.code }.toSet()
        val unknown = arguments.mapList("attributes").map { it.str("code") }.filterNot { it in known }
        if (unknown.isEmpty()) return null
        return mapper.writeValueAsString(
            mapOf("error" to "Attributes ${unknown.joinToString(", ")} not found. Available: ${known.joinToString(", ")}")
        )
    }

    /**
     * Description falls back to the current value whenever strOrNull gives null, while tags depend
     * on key presence, so an explicit empty tags list replaces the current tags with none.
     */
    private fun buildRequest(
        arguments: Map<String, Any?>,
        details: DomainConfigurationElementDetails,
    ) = UpdateDomainConfigurationElementRequest(
        path = arguments.str("path"),
        code = arguments.str("code"),
        name = arguments.str("name"),
        description = arguments.strOrNull("description") ?: details.description,
        tags = if (arguments.containsKey("tags")) arguments.strList("tags") else details.tags.toList(),
        attributes = mergeAttributes(arguments, details),
        dynamicAttributes = mergeDynamicAttributes(arguments, details),
    )

    /** Unlisted attributes keep their current values; listed ones are changed, removed on null value. */
    private fun mergeAttributes(
        arguments: Map<String, Any?>,
        details: DomainConfigurationElementDetails,
    ): List<UpdateDomainConfigurationElementRequest.Attribute> {
        // associateBy keeps the last entry for a repeated code, so later duplicates override
        // earlier ones.
        val given = arguments.mapList("attributes").associateBy { it.str("code") }
        // Iteration follows the current attributes, so output order matches the element;
        // mapNotNull drops entries with no value. For example, current A=1 and B=2 with given
        // [{code: A}] yields only B, because A is cleared.
        return details.attributes.mapNotNull { attr ->
            val value = if (attr.code in given) attributeValue(given.getValue(attr.code))
            else attr.value?.let { UpdateDomainConfigurationElementRequest.AttributeValue(it.value, it.type) }
            value?.let { UpdateDomainConfigurationElementRequest.Attribute(attr.code, it) }
        }
    }

    /** Unlisted dynamic attributes are kept, listed ones are upserted, remove:true drops them. */
    private fun mergeDynamicAttributes(
        arguments: Map<String, Any?>,
        details: DomainConfigurationElementDetails,
    ): List<UpdateDomainConfigurationElementRequest.DynamicAttribute> {
        val given = arguments.mapList("dynamicAttributes")
        // Codes marked remove are included here, so removed attributes are also excluded from kept
        // below.
        val givenCodes = given.map { it.str("code") }.toSet()

        // Kept attributes stay in their current order, and upserted ones are appended afterwards,
        // so updating an attribute moves it to the end of the list.
        val kept = details.dynamicAttributes
            .filterNot { it.code in givenCodes }
            .map { current ->
                UpdateDomainConfigurationElementRequest.DynamicAttribute(
                    code = current.code,
                    name = current.name,
                    description = current.description,
                    type = current.type,
                    value = current.value?.let {
                        UpdateDomainConfigurationElementRequest.AttributeValue(it.value, it.type)
                    },
                )
            }
        val existingByCode = details.dynamicAttributes.associateBy { it.code }
        // Entries with remove set are dropped here and were already excluded from kept, which
        // deletes them; for example, current [X, Y] with [{code: X, remove: true}, {code: Z, name:
        // "Zed"}] yields [Y, Z].
        val upserted = given
            .filterNot { it.boolOr("remove", false) }
            .map { raw -> toDynamicAttribute(raw, existingByCode[raw.str("code")]) }
        return kept + upserted
    }

    /**
     * Each field falls back to the existing dynamic attribute on its own, so a partial entry
     * changes only what it names; a missing name on a new code throws IllegalArgumentException,
     * which propagates out of execute instead of becoming a JSON error.
     */
    private fun toDynamicAttribute(
        raw: Map<String, Any?>,
        existing: DomainConfigurationElementDetails.DynamicAttribute?,
    ) = UpdateDomainConfigurationElementRequest.DynamicAttribute(
        code = raw.str("code"),
        name = raw.strOrNull("name") ?: existing?.name
            ?: throw IllegalArgumentException("Dynamic attribute '${raw.str("code")}' is new - 'name' is required"),
        description = raw.strOrNull("description") ?: existing?.description,
        type = raw.strOrNull("type") ?: existing?.type,
        value = attributeValue(raw) ?: existing?.value?.let {
            UpdateDomainConfigurationElementRequest.AttributeValue(it.value, it.type)
        },
    )

    /**
     * Returns null when no value is given, so a type sent without a value is ignored. A value sent
     * without a type becomes LITERAL, which means setting {code, value} on a FUNCTION attribute
     * turns it into LITERAL.
     */
    private fun attributeValue(raw: Map<String, Any?>) =
        raw.strOrNull("value")?.let { value ->
            val type = raw.enumOr("type", DomainAttributeValueType.LITERAL)
            UpdateDomainConfigurationElementRequest.AttributeValue(value, type)
        }
}
