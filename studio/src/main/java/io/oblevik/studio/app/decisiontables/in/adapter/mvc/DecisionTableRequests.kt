/*
 * Small request bodies for renaming, deleting and listing decision tables; toQueryFilters copies
 * the list filters one to one and in order into the query's Filters.
 */
package io.oblevik.studio.app.decisiontables.`in`.adapter.mvc

import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableListQuery
import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.NotEmpty
import jakarta.validation.constraints.Size

/** The new code of a renamed table. */
data class RenameDecisionTableRequest(@field:NotBlank @field:Size(max = 255) val code: String)

/**
 * NotEmpty rejects an empty set here, since deleting in the facade has no such check of its own.
 */
data class DeleteDecisionTablesRequest(@field:NotEmpty val codes: Set<String>)

/** List filters; see [GetDecisionTableListQuery.Filters]. */
data class GetDecisionTableListRequestFilters(
    @field:Size(max = 255) val code: String?,
    val name: String?,
    val tags: Set<String>?,
    val description: String?,
    val alias: Boolean?,
    val source: String?,
) {
    /**
     * The arguments are positional, so their order must follow the Filters constructor.
     */
    fun toQueryFilters() = GetDecisionTableListQuery.Filters(code, name, tags, description, alias, source)
}
