package io.oblevik.studio.app.search

import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.FindUsagesResult
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.domain.search.SearchResult

/** Phrase search over the elements, and the elements that use a given one. */
interface SearchFacade {
    fun search(query: SearchQuery): SearchResult
    fun findUsages(query: FindUsagesQuery): FindUsagesResult
}
