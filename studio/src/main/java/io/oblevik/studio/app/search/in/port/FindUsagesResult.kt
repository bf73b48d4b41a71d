/*
 * Wraps the search result returned for a find-usages query.
 */
package io.oblevik.studio.app.search.`in`.port

import io.oblevik.studio.domain.search.SearchResult

data class FindUsagesResult(val searchResult: SearchResult)
