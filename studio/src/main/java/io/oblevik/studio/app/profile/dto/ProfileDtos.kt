package io.oblevik.studio.app.profile.dto

import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.profile.DefaultTag
import io.oblevik.studio.domain.profile.Profile

/** All profiles, sorted by code. */
class GetProfilesQuery

data class DeleteProfileCommand(val code: String)

data class UpdateProfileResult(val code: String, val description: String?, val defaultTag: DefaultTag?) {
    constructor(profile: Profile) : this(profile.code, profile.description, profile.defaultTag)
}

/** Moves the [codes] of [type] from [currentProfileCode] to [newProfileCode]; null is no profile. */
data class MoveElementsCommand(val type: ElementType, val codes: Set<String>, val currentProfileCode: String?, val newProfileCode: String?)

data class MoveElementsResult(val type: ElementType, val codes: List<String>, val profileCode: String?)

/** What the deleted profile held: elements by type, domain types and context types. */
data class DeleteProfileResult(val code: String, val deletedElements: Map<ElementType, Int>, val deletedDomainTypes: Int, val deletedContextTypes: Int)
