/*
 * Holds the REST bodies that create or update a context type. Bean Validation checks them;
 * `@field:Valid` carries the checks down to the attributes. Each body then maps itself to a facade
 * command that holds domain types. Create needs a non-blank name. Update may leave the name null,
 * and then the name from the path is used. Both mappings set root to false; the facade's update
 * takes the root flag from the type it replaces.
 */
package io.oblevik.studio.app.context.`in`.adapter.mvc

import io.oblevik.studio.app.context.dto.CreateContextTypeCommand
import io.oblevik.studio.app.context.dto.UpdateContextTypeCommand
import io.oblevik.studio.domain.context.GmoPersistenceTriggerType
import jakarta.validation.Valid
import jakarta.validation.constraints.NotBlank
import io.oblevik.studio.domain.context.ContextType as Type
import io.oblevik.studio.domain.context.ContextTypeAttribute as Attribute

data class CreateContextTypeRequest(@field:Valid val contextType: ContextType) {
    data class ContextType(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
        val description: String?,
        val gmoTableName: String?,
        @field:Valid val attributes: List<ContextTypeAttribute>,
    )

    data class ContextTypeAttribute(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
        val description: String?,
        val type: String,
        val multiValue: Boolean,
        val gmoPersistenceTriggerType: GmoPersistenceTriggerType,
        val gmoColumnName: String?,
    ) {
        /**
         * The domain constructor takes its arguments in a different order from the request fields:
         * name, type, multiValue, description, then the GMO fields.
         */
        fun toDomain() = Attribute(name, type, multiValue, description, gmoPersistenceTriggerType, gmoColumnName)
    }

    fun toCommand(profileCode: String) = with(contextType) {
        // A type created from a request is never the root. The facade's `createRootType` makes the
        // root instead.
        CreateContextTypeCommand(profileCode, Type(name, description, gmoTableName, false, attributes.map { it.toDomain() }))
    }
}

/** The whole new state of a type; a null [ContextType.name] keeps the current name. */
data class UpdateContextTypeRequest(@field:Valid val contextType: ContextType) {
    data class ContextType(
        val name: String?,
        val description: String?,
        val gmoTableName: String?,
        @field:Valid val attributes: List<ContextTypeAttribute>,
    )

    data class ContextTypeAttribute(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val name: String,
        val description: String?,
        val type: String,
        val multiValue: Boolean,
        val gmoPersistenceTriggerType: GmoPersistenceTriggerType,
        val gmoColumnName: String?,
    ) {
        fun toDomain() = Attribute(name, type, multiValue, description, gmoPersistenceTriggerType, gmoColumnName)
    }

    /** [name] is the type's current name. */
    fun toCommand(name: String, profileCode: String) = with(contextType) {
        // `this.name` is the name in the body. For example, a null body name with the path name
        // "Car" keeps the type named "Car".
        UpdateContextTypeCommand(profileCode, name, Type(this.name ?: name, description, gmoTableName, false, attributes.map { it.toDomain() }))
    }
}
