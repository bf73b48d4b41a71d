package io.oblevik.studio.app.decisiontables.dto

import org.springframework.data.domain.Pageable

/** A page of the tables of one scope (no profile, or [profileCode]), ordered by code. */
data class GetDecisionTableListQuery(val profileCode: String?, val pageRequest: Pageable, val filters: Filters) {
    /** Each given filter must hold: texts as case-insensitive parts, [tags] all present. */
    data class Filters(
        val code: String?,
        val name: String?,
        val tags: Set<String>?,
        val description: String?,
        val alias: Boolean?,
        val source: String?,
    )
}

/** The definition; with [withMatrix] also the rows, one page when [pageSize] is given. */
data class GetDecisionTableQuery(
    val code: String,
    val profileCode: String?,
    val withMatrix: Boolean,
    val pageSize: Int?,
    val pageNumber: Int?,
)

data class GetDecisionTableHistoryQuery(val code: String, val profileCode: String?)

data class ExportDecisionTableListQuery(val codes: Set<String>, val profileCode: String?)
