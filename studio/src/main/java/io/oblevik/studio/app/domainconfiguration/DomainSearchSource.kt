package io.oblevik.studio.app.domainconfiguration

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.search.SearchSource
import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.domainconfiguration.DomainConfigurationElement
import io.oblevik.studio.domain.hdomain.DomainAttributeValueType
import io.oblevik.studio.domain.search.DomainElement
import io.oblevik.studio.domain.search.SearchResult
import io.oblevik.studio.domain.search.SearchTargetType
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.stereotype.Component

/** The work-session store of domain-configuration elements, keyed by profile and canonical path. */
@Configuration(proxyBeanMethods = false)
class DomainConfigurationRepositoryConfiguration {
    @Bean
    fun domainElementRepository(store: WorkSessionStore) = WorkSessionElementRepository<DomainConfigurationElement>(ElementType.DOMAIN, store)
}

/**
 * The domain part of the search, within the queried profile only: element codes, names,
 * descriptions and attribute values. An attribute value is a usage of the element it points to:
 * FUNCTION and UTIL_FUNCTION of a function, PARAMETER of a decision table, FLOW of a flow.
 */
@Component
class DomainSearchSource(private val facade: DomainConfigurationFacade) : SearchSource {
    override fun search(query: SearchQuery): SearchResult {
        val profileCode = query.profileCode ?: return SearchResult()
        fun wanted(field: DomainElement, value: String?) = field in query.domainElements && query.matches(value)
        val hits = facade.elements(profileCode).flatMap { element ->
            val location = location(element, profileCode)
            listOf(DomainElement.CODE to element.code, DomainElement.NAME to element.name, DomainElement.DESCRIPTION to element.description)
                .filter { (field, value) -> wanted(field, value) }
                .map { (field, value) -> SearchResult.Entry(field, location, value) } +
                element.values().filter { (_, value) -> wanted(DomainElement.ATTRIBUTE_VALUE, value.value) }
                    .map { (code, value) -> SearchResult.Entry(DomainElement.ATTRIBUTE_VALUE, location.copy(additionalName = code), value.value) }
        }
        return SearchResult(domain = hits)
    }

    override fun findUsages(query: FindUsagesQuery): SearchResult {
        val profileCode = query.profileCode ?: return SearchResult()
        val types = when (query.targetType) {
            SearchTargetType.FUNCTION -> setOf(DomainAttributeValueType.FUNCTION, DomainAttributeValueType.UTIL_FUNCTION)
            SearchTargetType.DECISION_TABLE -> setOf(DomainAttributeValueType.PARAMETER)
            SearchTargetType.FLOW -> setOf(DomainAttributeValueType.FLOW)
        }
        val code = FlowPrefix.withoutPrefix(query.code)
        val hits = facade.elements(profileCode).flatMap { element ->
            val location = location(element, profileCode)
            element.values().filter { (_, value) -> value.type in types && FlowPrefix.withoutPrefix(value.value) == code }
                .map { (attribute, value) -> SearchResult.Entry(DomainElement.ATTRIBUTE_VALUE, location.copy(additionalName = attribute), value.value) }
        }
        return SearchResult(domain = hits)
    }

    /** An element is named by its path; a hit in a value adds the attribute code. */
    private fun location(element: DomainConfigurationElement, profileCode: String) =
        SearchResult.Location(element.path, element.path, profileCode = profileCode)
}
