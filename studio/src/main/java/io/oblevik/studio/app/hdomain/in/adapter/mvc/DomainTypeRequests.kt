/*
 * Request bodies for creating and updating domain types, and how they become facade commands. The
 * domain DomainAttribute and DomainComponent are imported under short aliases because the nested
 * request classes reuse those names. Both conversions build a DomainType with root set to false.
 * On update, the facade replaces that flag with the stored type's root. On storing, it sorts the
 * attributes and checks each component's type code.
 */
package io.oblevik.studio.app.hdomain.`in`.adapter.mvc

import io.oblevik.studio.app.hdomain.dto.CreateDomainTypeCommand
import io.oblevik.studio.app.hdomain.dto.UpdateDomainTypeCommand
import io.oblevik.studio.domain.hdomain.DomainAttribute as Attribute
import io.oblevik.studio.domain.hdomain.DomainAttributeValueAction
import io.oblevik.studio.domain.hdomain.DomainAttributeValueType
import io.oblevik.studio.domain.hdomain.DomainComponent as Component
import io.oblevik.studio.domain.hdomain.DomainType
import io.oblevik.studio.domain.hdomain.DomainValue
import jakarta.validation.Valid
import jakarta.validation.constraints.NotBlank

/**
 * Type and value are passed through as given; the value is not checked against the type here.
 */
data class DomainAttributeValue(val type: DomainAttributeValueType, val value: String) {
    fun toDomain() = DomainValue(type, value)
}

data class CreateDomainTypeRequest(
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val code: String,
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
    val description: String?,
    @field:Valid val components: List<DomainComponent>,
    @field:Valid val attributes: List<DomainAttribute>,
) {
    /**
     * typeCode must name a type the profile already has, or this type's own code. The facade
     * checks this when it stores the type and otherwise fails with DOMAIN_TYPE_NOT_FOUND.
     */
    data class DomainComponent(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val code: String,
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val typeCode: String,
        val inTree: Boolean,
    )

    /**
     * The two orders decide position: the facade sorts by groupOrder, then attributeOrder. So
     * groupOrder 1 with attributeOrder 9 comes before groupOrder 2 with attributeOrder 1.
     */
    data class DomainAttribute(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val code: String,
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
        val attributeOrder: Int,
        val groupOrder: Int,
        val defaultValue: DomainAttributeValue,
        val description: String?,
        val group: String?,
    )

    /**
     * The domain attribute takes description and group before the two orders, and groupOrder
     * before attributeOrder, unlike the field order here; any reordering must keep this mapping.
     * root is always false, so a created type is never the root.
     */
    fun toCommand(profileCode: String) = CreateDomainTypeCommand(
        profileCode,
        DomainType(
            code, name, description, false,
            components.map { Component(it.code, it.name, it.typeCode, it.inTree) },
            attributes.map { Attribute(it.code, it.name, it.description, it.group, it.groupOrder, it.attributeOrder, it.defaultValue.toDomain()) },
        ),
    )
}

/** Replaces a type's name, description, components and attributes; [code] equals the type's current code. */
data class UpdateDomainTypeRequest(
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val code: String,
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
    val description: String?,
    @field:Valid val components: List<DomainComponent>,
    @field:Valid val attributes: List<DomainAttribute>,
) {
    /** [id] is the component's code through MCP: the list replaces the stored components as a whole. */
    data class DomainComponent(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val code: String,
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val typeCode: String,
        val id: String,
        val inTree: Boolean,
    )

    /** [title] is the display name; [linkedCode] is the code through MCP, as the list replaces the stored attributes. */
    data class DomainAttribute(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val code: String,
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val title: String,
        val attributeOrder: Int,
        val groupOrder: Int,
        val defaultValue: DomainAttributeValue,
        val linkedCode: String,
        val action: DomainAttributeValueAction,
        val description: String?,
        val group: String?,
    )

    /** [code] is the type to update. */
    fun toCommand(code: String, profileCode: String) = UpdateDomainTypeCommand(
        profileCode,
        DomainType(
            code, name, description, false,
            components.map { Component(it.code, it.name, it.typeCode, it.inTree) },
            attributes.map { Attribute(it.code, it.title, it.description, it.group, it.groupOrder, it.attributeOrder, it.defaultValue.toDomain()) },
        ),
        attributes.associate { it.code to it.action },
    )
}
