/*
 * Request body of a phrase search. toQuery spreads the configuration's flag and element sets into
 * a SearchQuery, together with the caller's profile code.
 */
package io.oblevik.studio.app.search.`in`.adapter.mvc

import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.domain.search.ContextElement
import io.oblevik.studio.domain.search.DecisionTableElement
import io.oblevik.studio.domain.search.DecisionTableMatrixElement
import io.oblevik.studio.domain.search.DomainElement
import io.oblevik.studio.domain.search.FlowElement
import io.oblevik.studio.domain.search.FunctionElement
import jakarta.validation.constraints.NotBlank

/** A phrase search over the chosen fields of each kind of element. */
data class SearchRequest(
    @field:NotBlank(message = "MUST_BE_NOT_BLANK") val searchPhrase: String,
    val searchConfiguration: SearchConfiguration,
) {
    /** [valueFilters] belongs to the REST form's matrix filter; no search reads it here. */
    data class SearchConfiguration(
        val likeSearch: Boolean,
        val decisionTableElements: Set<DecisionTableElement>,
        val decisionTableMatrixElements: Set<DecisionTableMatrixElement>,
        val functionElements: Set<FunctionElement>,
        val flowElements: Set<FlowElement>,
        val domainElements: Set<DomainElement>,
        val contextElements: Set<ContextElement>,
        val valueFilters: List<Any>? = null,
    )

    /**
     * The element sets choose which fields of each kind are searched. For functions, an empty set
     * gives no function hits.
     */
    fun toQuery(profileCode: String?) = with(searchConfiguration) {
        /**
         * Arguments are passed by position, so their order must match SearchQuery's parameters.
         */
        SearchQuery(
            searchPhrase, profileCode, likeSearch, decisionTableElements, decisionTableMatrixElements, functionElements,
            flowElements, domainElements, contextElements,
        )
    }
}
