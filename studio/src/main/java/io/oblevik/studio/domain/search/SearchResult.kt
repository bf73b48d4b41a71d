package io.oblevik.studio.domain.search

/** Search hits by kind of element. */
data class SearchResult(
    val decisionTable: List<Entry> = emptyList(),
    val decisionTableMatrix: List<Entry> = emptyList(),
    val function: List<Entry> = emptyList(),
    val flow: List<Entry> = emptyList(),
    val domain: List<Entry> = emptyList(),
    val context: List<Entry> = emptyList(),
) {
    /** [location] names the element that holds the hit, [value] the text that matched. */
    data class Entry(val searchElement: SearchElement, val location: Location, val value: String? = null)

    /** [code] and [name] of the element, [additionalName] the place inside it. */
    data class Location(val code: String, val name: String?, val additionalName: Any? = null, val profileCode: String? = null)

    operator fun plus(other: SearchResult) = SearchResult(
        decisionTable + other.decisionTable,
        decisionTableMatrix + other.decisionTableMatrix,
        function + other.function,
        flow + other.flow,
        domain + other.domain,
        context + other.context,
    )
}
