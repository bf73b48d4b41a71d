package io.oblevik.studio.app.search

import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.domain.search.SearchResult

/** One kind of element's part of [SearchFacade]: each kind declares a bean of it. */
interface SearchSource {
    fun search(query: SearchQuery): SearchResult

    /** Elements of this kind that use the queried element, not counting that element itself. */
    fun findUsages(query: FindUsagesQuery): SearchResult
}
