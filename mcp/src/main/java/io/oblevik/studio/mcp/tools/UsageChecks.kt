/*
 * Looks up where a code is used through SearchFacade and turns each hit into a readable "<kind>:
 * <name>" string, then shapes what delete tools return: either a map saying the delete was blocked
 * by usages, or the serialized delete result. Both response helpers take a domainSearched flag.
 * When it is false they attach DOMAIN_NOT_SEARCHED_NOTE under DOMAIN_NOT_SEARCHED_FIELD, so
 * callers pass false when domain and context usages were left out of the search.
 */
package io.oblevik.studio.mcp.tools

import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.domain.search.SearchResult
import io.oblevik.studio.domain.search.SearchTargetType
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

internal const val DOMAIN_NOT_SEARCHED_FIELD = "domainNotSearched"
internal const val DOMAIN_NOT_SEARCHED_NOTE =
    "Domain and context usages were not searched because profileCode was not given - " +
    "they are searched only within a single profile. Re-run with a profileCode " +
    "(see oblevik_list_profiles) to check them."

/** Flat "<element type>: <name>" descriptions of every usage found for the given code. */
internal fun SearchFacade.usagesOf(
    code: String,
    profileCode: String?,
    targetType: SearchTargetType,
): List<String> {
    val result = findUsages(FindUsagesQuery(code, profileCode, targetType)).searchResult
    // Strings are grouped by element kind in a fixed order (function, decision table, matrix,
    // flow, domain, context), and each gets its kind as a prefix; an empty search result gives an
    // empty list.
    return buildList {
        result.function.forEach { add("function: ${it.describe()}") }
        result.decisionTable.forEach { add("decision table: ${it.describe()}") }
        result.decisionTableMatrix.forEach { add("decision table matrix: ${it.describe()}") }
        result.flow.forEach { add("flow: ${it.describe()}") }
        result.domain.forEach { add("domain: ${it.describe()}") }
        result.context.forEach { add("context: ${it.describe()}") }
    }
}

private fun SearchResult.Entry.describe(): String {
    // Blank names count as absent, the same as null ones.
    val name = location.name?.takeIf { it.isNotBlank() }
    val additional = location.additionalName?.toString()?.takeIf { it.isNotBlank() }
    // Name "calc" with no additional name gives "calc"; with "v2" it gives "calc / v2"; if both
    // are missing, the empty join falls back to searchElement.toString().
    return listOfNotNull(name, additional).joinToString(" / ").ifBlank { searchElement.toString() }
}

/** Shared shape returned when a delete is blocked by existing usages. */
internal fun blockedByUsagesResponse(
    usagesByCode: Map<String, List<String>>,
    domainSearched: Boolean,
): Map<String, Any> = buildMap {
    put("deleted", false)
    put(
        "message",
        "Some of the requested codes are used by other elements and were not deleted. " +
        "Ask the user to confirm the deletion, then re-run this tool with confirm=true.",
    )
    put("usages", usagesByCode)
    // The note is added only when domain usages were skipped, so a searched result carries no
    // extra key.
    if (!domainSearched) put(DOMAIN_NOT_SEARCHED_FIELD, DOMAIN_NOT_SEARCHED_NOTE)
}

/**
 * Serializes a delete-result DTO so that, when domain/context usages were NOT searched (no
 * profileCode) and the result serializes to a JSON object, the result carries an explicit
 * domainNotSearched note.
 */
internal fun ObjectMapper.writeDeleteResult(result: Any?, domainSearched: Boolean): String {
    // With nothing to annotate, the result is serialized directly, without building a tree.
    if (domainSearched) return writeValueAsString(result)
    val tree = valueToTree<JsonNode>(result)
    // Arrays, scalars and null cannot hold a field, so they are written unchanged and carry no
    // note.
    if (tree !is ObjectNode) return writeValueAsString(result)
    tree.put(DOMAIN_NOT_SEARCHED_FIELD, DOMAIN_NOT_SEARCHED_NOTE)
    // The mutated tree is written, not the original result, so the added field appears in the
    // output.
    return writeValueAsString(tree)
}
