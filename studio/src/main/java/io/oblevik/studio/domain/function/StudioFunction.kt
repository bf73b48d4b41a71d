package io.oblevik.studio.domain.function

import io.oblevik.studio.domain.function.vo.FunctionCode
import io.oblevik.studio.domain.function.vo.FunctionDataType
import io.oblevik.studio.domain.function.vo.FunctionDescription
import io.oblevik.studio.domain.function.vo.FunctionType
import java.time.LocalDateTime

/** A script function as stored: [body] is plain source; the implicit `ctx` argument is not among [arguments]. */
data class StudioFunction(
    val code: FunctionCode,
    val type: FunctionType,
    val description: FunctionDescription?,
    val body: String,
    val arguments: List<StudioFunctionArgument>,
    val tags: Set<String>,
    val lastUpdate: LocalDateTime,
    val profileCode: String?,
)

data class StudioFunctionArgument(val code: String, val type: FunctionDataType, val className: String?)
