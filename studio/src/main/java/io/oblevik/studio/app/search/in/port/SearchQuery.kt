package io.oblevik.studio.app.search.`in`.port

import io.oblevik.studio.domain.search.ContextElement
import io.oblevik.studio.domain.search.DecisionTableElement
import io.oblevik.studio.domain.search.DecisionTableMatrixElement
import io.oblevik.studio.domain.search.DomainElement
import io.oblevik.studio.domain.search.FlowElement
import io.oblevik.studio.domain.search.FunctionElement

/** [searchPhrase] in the chosen fields; [likeSearch] matches a part of a field, else the whole field, ignoring case. */
data class SearchQuery(
    val searchPhrase: String,
    val profileCode: String?,
    val likeSearch: Boolean,
    val decisionTableElements: Set<DecisionTableElement>,
    val decisionTableMatrixElements: Set<DecisionTableMatrixElement>,
    val functionElements: Set<FunctionElement>,
    val flowElements: Set<FlowElement>,
    val domainElements: Set<DomainElement>,
    val contextElements: Set<ContextElement>,
) {
    /** Whether [value] matches the phrase. */
    fun matches(value: String?): Boolean = value != null &&
        if (likeSearch) value.contains(searchPhrase, ignoreCase = true) else value.equals(searchPhrase, ignoreCase = true)
}
