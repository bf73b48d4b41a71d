/*
 * Defines the request bodies of the domain-configuration MVC adapter, checked with Jakarta Bean
 * Validation. Each converts into a facade command by adding the profile code the caller passes to
 * toCommand. Codes must match a pattern that keeps out the characters paths are built from. The
 * update request carries the element's full state, flattening its lists into the command's sets
 * and maps.
 */
package io.oblevik.studio.app.domainconfiguration.`in`.adapter.mvc

import io.oblevik.studio.app.domainconfiguration.dto.CreateDomainElementCommand
import io.oblevik.studio.app.domainconfiguration.dto.DeleteDomainElementCommand
import io.oblevik.studio.app.domainconfiguration.dto.UpdateDomainElementCommand
import io.oblevik.studio.domain.domainconfiguration.DomainConfigurationElementDetails
import io.oblevik.studio.domain.hdomain.DomainAttributeValueType
import io.oblevik.studio.domain.hdomain.DomainValue
import jakarta.validation.Valid
import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.Pattern

/**
 * Any text without '/', '[' or ']'; the pattern itself allows empty text, so NotBlank is paired
 * with it wherever it is used.
 */
private const val CODE = "[^/\\[\\]]*"

data class CreateDomainConfigurationElementHeaderRequest(
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val collectionPath: String,
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") @field:Pattern(regexp = CODE, message = "{DOMAIN_CODE_INVALID}") val code: String,
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
    val description: String?,
) {
    /**
     * The profile code is not part of the body; the caller supplies it.
     */
    fun toCommand(profileCode: String) = CreateDomainElementCommand(profileCode, collectionPath, code, name, description)
}

data class DeleteDomainConfigurationElementRequest(@field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val path: String) {
    fun toCommand(profileCode: String) = DeleteDomainElementCommand(profileCode, path)
}

data class GetDomainConfigurationCollectionDetailsRequest(@field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val path: String)

data class GetDomainConfigurationElementDetailsRequest(@field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val path: String)

/** The whole new state of an element: an attribute left out has no value afterwards. */
data class UpdateDomainConfigurationElementRequest(
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val path: String,
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") @field:Pattern(regexp = CODE, message = "{DOMAIN_CODE_INVALID}") val code: String,
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
    val description: String?,
    val tags: List<String>,
    @field:Valid val attributes: List<Attribute>,
    @field:Valid val dynamicAttributes: List<DynamicAttribute>,
) {
    data class AttributeValue(val value: String, val type: DomainAttributeValueType) {
        /**
         * DomainValue takes the type first, the reverse of this class's order.
         */
        fun toDomain() = DomainValue(type, value)
    }

    data class Attribute(@field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val code: String, val value: AttributeValue)

    data class DynamicAttribute(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val code: String,
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
        val description: String?,
        val type: String?,
        val value: AttributeValue?,
    )

    /** A dynamic attribute with a value takes the value's type name as its [DynamicAttribute.type]. */
    fun toCommand(profileCode: String) = UpdateDomainElementCommand(
        profileCode, path, code, name, description, tags.toSet(),
        attributes.associate { it.code to it.value.toDomain() },
        dynamicAttributes.map {
            // With neither a value nor a type, the type stays null. Tags become a set, so
            // duplicates collapse, and repeated attribute codes keep the last value through
            // associate.
            DomainConfigurationElementDetails.DynamicAttribute(it.code, it.name, it.description, it.value?.type?.name ?: it.type, it.value?.toDomain())
        },
    )
}
