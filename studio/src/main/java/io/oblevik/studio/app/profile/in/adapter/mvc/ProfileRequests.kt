/*
 * Request bodies for creating and updating profiles and for moving elements into or out of one.
 * Each carries Bean Validation constraints and a toCommand that builds a domain Profile or a
 * MoveElementsCommand. The create and update requests each declare their own DefaultTag, which
 * maps field by field onto the domain tag.
 */
package io.oblevik.studio.app.profile.`in`.adapter.mvc

import io.oblevik.studio.app.profile.dto.MoveElementsCommand
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.profile.Profile
import jakarta.validation.Valid
import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.NotEmpty
import jakarta.validation.constraints.Pattern
import jakarta.validation.constraints.Size
import io.oblevik.studio.domain.profile.DefaultTag as Tag

/**
 * The code must be non-blank and at most 255 characters, using only uppercase letters, digits,
 * underscore and hyphen. The pattern alone would accept an empty code, and NotBlank rejects it.
 */
data class CreateProfileRequest(
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}")
    @field:Size(max = 255)
    @field:Pattern(regexp = "[A-Z0-9_-]*", message = "{PROFILE_CODE_INVALID}")
    val code: String,
    @field:Size(max = 512) val description: String?,
    @field:Valid val defaultTag: DefaultTag?,
) {
    data class DefaultTag(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") @field:Size(max = 255) val value: String,
        val addAutomaticallyToNewDecisionTables: Boolean,
        val addAutomaticallyToNewFunctions: Boolean,
        val addAutomaticallyToNewFlows: Boolean,
        val useToFilterDecisionTables: Boolean,
        val useToFilterFunctions: Boolean,
        val useToFilterFlows: Boolean,
    ) {
        /**
         * Arguments are passed by position, so their order must match the domain tag's
         * constructor.
         */
        fun toDomain() = Tag(
            value, addAutomaticallyToNewDecisionTables, addAutomaticallyToNewFunctions, addAutomaticallyToNewFlows,
            useToFilterDecisionTables, useToFilterFunctions, useToFilterFlows,
        )
    }

    /**
     * With no defaultTag, the profile is built with a null tag.
     */
    fun toCommand() = Profile(code, description, defaultTag?.toDomain())
}

/** The whole new state of a profile: a null description or defaultTag clears it. */
data class UpdateProfileRequest(
    val code: String,
    @field:Size(max = 512) val description: String?,
    @field:Valid val defaultTag: DefaultTag?,
) {
    data class DefaultTag(
        @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") @field:Size(max = 255) val value: String,
        val addAutomaticallyToNewDecisionTables: Boolean,
        val addAutomaticallyToNewFunctions: Boolean,
        val addAutomaticallyToNewFlows: Boolean,
        val useToFilterDecisionTables: Boolean,
        val useToFilterFunctions: Boolean,
        val useToFilterFlows: Boolean,
    ) {
        /**
         * Arguments are passed by position, so their order must match the domain tag's
         * constructor.
         */
        fun toDomain() = Tag(
            value, addAutomaticallyToNewDecisionTables, addAutomaticallyToNewFunctions, addAutomaticallyToNewFlows,
            useToFilterDecisionTables, useToFilterFunctions, useToFilterFlows,
        )
    }

    /**
     * The code argument is used, and the body's own code field is ignored.
     */
    fun toCommand(code: String) = Profile(code, description, defaultTag?.toDomain())
}

data class AssignToProfileRequest(
    val type: ElementType,
    @field:NotEmpty(message = "{MUST_BE_NOT_BLANK}") val codes: Set<String>,
    val currentProfileCode: String?,
) {
    /**
     * The target profile comes from the caller. A null currentProfileCode moves elements that
     * belong to no profile.
     */
    fun toCommand(newProfileCode: String) = MoveElementsCommand(type, codes, currentProfileCode, newProfileCode)
}

data class DetachFromProfileRequest(
    val type: ElementType,
    @field:NotEmpty(message = "{MUST_BE_NOT_BLANK}") val codes: Set<String>,
    @field:NotBlank(message = "{MUST_BE_NOT_BLANK}") val currentProfileCode: String,
) {
    /**
     * Detaching always moves the elements to no profile (null), so the current profile is
     * required.
     */
    fun toCommand() = MoveElementsCommand(type, codes, currentProfileCode, null)
}
