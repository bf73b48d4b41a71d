/*
 * Exposes an MCP tool that changes one attribute of a domain configuration element by
 * read-modify-write. execute checks the profile and loads the element's current details through
 * the facade. It then rebuilds a full UpdateDomainConfigurationElementRequest from those details
 * with only the target attribute replaced, validates it and sends it back as an update command.
 * Both the update result and the not-found error are returned as JSON strings written by the
 * shared ObjectMapper.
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
import io.oblevik.studio.mcp.tools.enumOr
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikSetDomainAttribute(
    private val facade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * The valueType enum is built from DomainAttributeValueType.entries, so the names allowed by
     * the schema follow the enum, and valueType is the only input left out of the required list.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_set_domain_attribute",
        description = """
            Safely set a single attribute value on a domain element.
            Fetches the current element state, updates only the specified attribute, saves back.
            valueType: LITERAL (default), FUNCTION, PARAMETER, FLOW, UTIL_FUNCTION.
        """.trimIndent(),
        inputSchema = schema(
            "path" to strProp("Full element path from the tree, e.g. '/PLANS[FULL]/COVERAGES[BI]/'"),
            "attributeCode" to strProp("Code of the attribute to update"),
            "value" to strProp("New value for the attribute"),
            "valueType" to enumProp(
                "Value type: LITERAL (default), FUNCTION, PARAMETER, FLOW, UTIL_FUNCTION",
                DomainAttributeValueType.entries.map { it.name }
            ),
            "profileCode" to strProp("Profile code (required)"),
            required = listOf("path", "attributeCode", "value", "profileCode")
        )
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val path = arguments.str("path")
        val profileCode = arguments.notBlank("profileCode")
        // The profile check runs before the facade is called, so no element is read for a profile
        // that fails it.
        profileCode.validateProfileCode(getProfilesPort)
        val attributeCode = arguments.str("attributeCode")

        val details = facade.getDomainConfigurationElementDetails(
            GetDomainConfigurationElementDetailsQuery(path, profileCode, false, null, null)
        )

        // An unknown attributeCode is answered with an error JSON rather than an exception, and
        // nothing is saved; the message lists the element's codes, so codes a and b give
        // "Available: a, b".
        val attrExists = details.attributes.any { it.code == attributeCode }
        if (!attrExists) {
            val available = details.attributes.joinToString(", ") { it.code }
            return mapper.writeValueAsString(
                mapOf("error" to "Attribute '$attributeCode' not found. Available: $available")
            )
        }

        val newValue = arguments.str("value")
        // When valueType is absent the value is stored as LITERAL.
        val newValueType = arguments.enumOr("valueType", DomainAttributeValueType.LITERAL)

        // The request carries the whole element rather than only the changed attribute, so every
        // field is copied from the freshly loaded details, and the validator sees the finished
        // request before toCommand binds it to the profile.
        val request = validator.validate(buildRequest(details, path, attributeCode, newValue, newValueType))

        val result = facade.updateDomainConfigurationElement(request.toCommand(profileCode))
        return mapper.writeValueAsString(result)
    }

    private fun buildRequest(
        details: DomainConfigurationElementDetails,
        path: String,
        attributeCode: String,
        newValue: String,
        newValueType: DomainAttributeValueType,
    ) = UpdateDomainConfigurationElementRequest(
        path = path,
        code = details.code,
        name = details.name,
        description = details.description,
        tags = details.tags.toList(),
        attributes = patchAttributes(details.attributes, attributeCode, newValue, newValueType),
        dynamicAttributes = details.dynamicAttributes.map { it.toDynamicAttribute() },
    )

    // Replaces the value of the target attribute, keeps the others and drops attributes without a value.
    private fun patchAttributes(
        attributes: List<DomainConfigurationElementDetails.Attribute>,
        attributeCode: String,
        newValue: String,
        newValueType: DomainAttributeValueType,
    ) = attributes.mapNotNull { attr ->
        val attrValue = when {
            // The target gets the new value and type even when it had no value before, so it is
            // never dropped.
            attr.code == attributeCode -> UpdateDomainConfigurationElementRequest.AttributeValue(
                value = newValue,
                type = newValueType,
            )

            else -> attr.value?.let {
                UpdateDomainConfigurationElementRequest.AttributeValue(
                    value = it.value,
                    type = it.type,
                )
            }
        }
        // For example, attributes A=x, B with no value and target C give [A=x, C=new], and B is
        // left out of the request.
        attrValue?.let { UpdateDomainConfigurationElementRequest.Attribute(attr.code, it) }
    }

    /**
     * Dynamic attributes are copied one to one, and unlike plain attributes, one without a value
     * stays in the list with a null value.
     */
    private fun DomainConfigurationElementDetails.DynamicAttribute.toDynamicAttribute() =
        UpdateDomainConfigurationElementRequest.DynamicAttribute(
            code = code,
            name = name,
            description = description,
            type = type,
            value = value?.let {
                UpdateDomainConfigurationElementRequest.AttributeValue(
                    value = it.value,
                    type = it.type,
                )
            },
        )
}
