package io.oblevik.studio.app.region.dto

import io.oblevik.studio.domain.commons.ElementType

data class GetRegionListQuery(val profileCode: String)

/** A region of a profile with its version codes, as the setting lists them. */
data class RegionDto(val code: String, val versions: List<String>)

data class AttachToRegionCommand(val type: ElementType, val codes: Set<String>, val versions: Set<String>, val regionCode: String, val profileCode: String)

data class DetachFromRegionCommand(val type: ElementType, val codes: Set<String>, val profileCode: String)

/** The [codes] (as stored: flows prefixed, domain paths canonical) are now bound to each of [versions]. */
data class AttachToRegionResult(val type: ElementType, val codes: List<String>, val regionCode: String, val versions: List<String>, val profileCode: String)

data class DetachFromRegionResult(val type: ElementType, val codes: List<String>, val profileCode: String, val removedBindings: Int)
