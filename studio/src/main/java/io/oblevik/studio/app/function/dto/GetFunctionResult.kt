package io.oblevik.studio.app.function.dto

import io.oblevik.studio.app.worksession.dto.WorkSessionOperation
import io.oblevik.studio.domain.function.StudioFunctionArgument
import io.oblevik.studio.domain.function.vo.FunctionType
import java.time.LocalDateTime

/** A function with its plain source, the [version] it is and who made it; also the entry format of function exports. */
data class GetFunctionResult(
    val code: String,
    val type: FunctionType,
    val description: String?,
    val body: String,
    val arguments: List<StudioFunctionArgument>,
    val tags: Set<String>,
    val profileCode: String?,
    val version: Int,
    val lastUpdate: LocalDateTime,
    val author: String?,
    val versions: List<VersionInfo>? = null,
) {
    data class VersionInfo(val version: Int, val date: LocalDateTime, val author: String)
}

/** One change of a function; [state] is null for a deletion. */
data class FunctionHistoryEvent(
    val author: String,
    val date: LocalDateTime,
    val operation: WorkSessionOperation,
    val version: Int,
    val state: GetFunctionResult?,
)
