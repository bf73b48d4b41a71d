/*
 * Request bodies that bind elements to versions of a region or remove those bindings. The region
 * and profile codes come from the caller.
 */
package io.oblevik.studio.app.region.`in`.adapter.mvc

import io.oblevik.studio.app.region.dto.AttachToRegionCommand
import io.oblevik.studio.app.region.dto.DetachFromRegionCommand
import io.oblevik.studio.domain.commons.ElementType
import jakarta.validation.constraints.NotEmpty

data class AttachToRegionRequest(
    val type: ElementType,
    @field:NotEmpty(message = "{MUST_BE_NOT_BLANK}") val codes: Set<String>,
    @field:NotEmpty(message = "{MUST_BE_NOT_BLANK}") val versions: Set<String>,
) {
    fun toCommand(regionCode: String, profileCode: String) = AttachToRegionCommand(type, codes, versions, regionCode, profileCode)
}

/**
 * Detaching names no region or versions; RegionFacade then removes every binding the codes have in
 * the profile.
 */
data class DetachFromRegionRequest(val type: ElementType, @field:NotEmpty(message = "{MUST_BE_NOT_BLANK}") val codes: Set<String>) {
    fun toCommand(profileCode: String) = DetachFromRegionCommand(type, codes, profileCode)
}
