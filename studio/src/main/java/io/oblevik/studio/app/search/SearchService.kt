/*
 * Runs every SearchSource on the query and adds up their SearchResults. It then sorts each kind's
 * hit list by location code.
 */
package io.oblevik.studio.app.search

import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.FindUsagesResult
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.domain.search.SearchResult
import org.springframework.stereotype.Service

/** Joins the hits of every kind's [SearchSource], each list sorted by code. */
@Service
class SearchService(private val sources: List<SearchSource>) : SearchFacade {
    override fun search(query: SearchQuery): SearchResult = sorted(sources.map { it.search(query) })

    override fun findUsages(query: FindUsagesQuery): FindUsagesResult = FindUsagesResult(sorted(sources.map { it.findUsages(query) }))

    private fun sorted(results: List<SearchResult>): SearchResult {
        // The fold starts from an empty SearchResult, so with no sources every list comes back
        // empty.
        val all = results.fold(SearchResult()) { sum, next -> sum + next }
        // sortedBy is stable, so hits with the same code keep the order given by the sources.
        fun List<SearchResult.Entry>.byCode() = sortedBy { it.location.code }
        return SearchResult(
            all.decisionTable.byCode(), all.decisionTableMatrix.byCode(), all.function.byCode(),
            all.flow.byCode(), all.domain.byCode(), all.context.byCode(),
        )
    }
}
