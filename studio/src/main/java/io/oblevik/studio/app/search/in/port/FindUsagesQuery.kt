package io.oblevik.studio.app.search.`in`.port

import io.oblevik.studio.domain.search.SearchTargetType

/** Who uses the element [code] of [targetType]; domain and context are searched only within a profile. */
data class FindUsagesQuery(val code: String, val profileCode: String?, val targetType: SearchTargetType)
