package io.oblevik.studio.app.flow.dto

import io.oblevik.studio.domain.flow.Flow
import org.springframework.data.domain.Pageable

/** One page of the flows of [profileCode], or of all flows when it is null, sorted by code. */
data class GetFlowsQuery(val profileCode: String?, val pageable: Pageable, val filters: Filters) {
    /** No filter is offered: [EMPTY] lets every flow through. */
    class Filters private constructor() {
        companion object {
            val EMPTY = Filters()
        }
    }
}

data class GetFlowsResult(val entries: List<Flow>)

/** The current state of one flow; only the current version is read, whatever the paging arguments say. */
data class GetFlowQuery(
    val code: String,
    val profileCode: String?,
    val listAllVersions: Boolean = false,
    val pageSize: Int? = null,
    val pageNumber: Int? = null,
)

data class GetFlowHistoryQuery(val code: String, val profileCode: String?)
