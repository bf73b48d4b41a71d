/*
 * Turns one profile's context types into search hits. For each type it makes a location named
 * after the type, then adds entries for the name, the description and each attribute name. An
 * entry is added only when its element kind is among the queried ones and the query matches the
 * value. A query without a profile gives an empty result, and usages are never reported.
 */
package io.oblevik.studio.app.context.usecases

import io.oblevik.studio.app.context.dto.GetContextTypeListQuery
import io.oblevik.studio.app.search.SearchSource
import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.domain.search.ContextElement
import io.oblevik.studio.domain.search.SearchResult
import org.springframework.stereotype.Component

/**
 * The context part of the search: type names, descriptions and attribute names of the queried
 * profile. Context attributes hold no element references, so context never uses an element.
 */
@Component
class ContextSearchSource(private val facade: ContextFacade) : SearchSource {
    override fun search(query: SearchQuery): SearchResult {
        // With no profile code, the context part of the search finds nothing.
        val profileCode = query.profileCode ?: return SearchResult()
        // The kind filter and the text match must both hold; a null description is passed to
        // `matches` unchanged.
        fun wanted(element: ContextElement, value: String?) = element in query.contextElements && query.matches(value)
        val hits = facade.getContextTypeList(GetContextTypeListQuery(profileCode)).flatMap { type ->
            val location = SearchResult.Location(type.name, type.name, profileCode = profileCode)
            listOfNotNull(
                SearchResult.Entry(ContextElement.NAME, location, type.name).takeIf { wanted(ContextElement.NAME, type.name) },
                SearchResult.Entry(ContextElement.DESCRIPTION, location, type.description).takeIf { wanted(ContextElement.DESCRIPTION, type.description) },
            ) + type.attributes.filter { wanted(ContextElement.ATTRIBUTE, it.name) }
                .map { SearchResult.Entry(ContextElement.ATTRIBUTE, location.copy(additionalName = it.name), it.name) }
        }
        return SearchResult(context = hits)
    }

    override fun findUsages(query: FindUsagesQuery) = SearchResult()
}
