/*
 * Request for the elements that use a given one. The type tells the sources how to compare codes,
 * and the profile code comes from the caller.
 */
package io.oblevik.studio.app.search.`in`.adapter.mvc

import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.domain.search.SearchTargetType
import jakarta.validation.constraints.NotBlank

/** Who uses the element [code] of [type]. */
data class FindUsagesRequest(@field:NotBlank(message = "MUST_BE_NOT_BLANK") val code: String, val type: SearchTargetType) {
    fun toQuery(profileCode: String?) = FindUsagesQuery(code, profileCode, type)
}
