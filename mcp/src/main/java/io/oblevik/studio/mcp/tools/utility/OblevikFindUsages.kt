/*
 * Answers a usage search for one element. The arguments are checked first: the elementType is read
 * as a SearchTargetType and any profileCode is validated against the known profiles. The code and
 * type then go into a FindUsagesRequest, which is validated and turned into a query carrying the
 * profile. The facade's result is converted to a JSON tree so that a note can be added when the
 * query has no profile, and the tree is returned as a string.
 */
package io.oblevik.studio.mcp.tools.utility

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.app.search.`in`.adapter.mvc.FindUsagesRequest
import io.oblevik.studio.domain.search.SearchTargetType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.DOMAIN_NOT_SEARCHED_FIELD
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.enum
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

class OblevikFindUsages(
    private val facade: SearchFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort
) : McpTool {

    /**
     * The elementType choices come from the names of SearchTargetType's entries, so the schema
     * follows that enum as it changes. Only code and elementType are required.
     */
    override val definition = McpToolDefinition(
        "oblevik_find_usages",
        """
            Find where a function, decision table or flow is referenced by other elements
            (functions, decision tables, flows, domain attributes). Use before deleting or
            renaming an element to check its impact. Domain attribute usages are searched only
            within the given profileCode - when it is omitted they are not searched and the
            response says so in a domainNotSearched note.
        """.trimIndent(),
        schema(
            properties = arrayOf(
                "code" to strProp("Code of the element to search usages for"),
                "elementType" to enumProp(
                    "Element type of the code above",
                    SearchTargetType.entries.map { it.name }
                ),
                "profileCode" to strProp(
                    "Optional profile code. Domain attribute usages are searched only within this " +
                        "profile; when omitted, they are not searched at all."
                )
            ),
            required = listOf("code", "elementType")
        ),
        true
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val elementType = arguments.enum<SearchTargetType>("elementType")
        val profileCode = arguments.nullOrNotBlank("profileCode")
        // The profile check runs before any search, so a rejected profileCode ends the call before
        // the facade is reached.
        validateProfileCode(profileCode, getProfilesPort)

        return mapper.writeValueAsString(findUsages(arguments, elementType))
    }

    private fun findUsages(arguments: Map<String, Any?>, elementType: SearchTargetType): ObjectNode {
        // The profileCode is read from the same arguments map again instead of being passed in, so
        // it gets the same value execute checked. The request is validated before it becomes a
        // query.
        val query = validator.validate(buildRequest(arguments, elementType))
            .toQuery(arguments.nullOrNotBlank("profileCode"))

        // The result becomes an ObjectNode rather than being written out directly, so the extra
        // field below can be added before serialization.
        val response = mapper.valueToTree<ObjectNode>(facade.findUsages(query))
        // The note is keyed on the query's own profileCode, so it appears exactly when the search
        // ran without a profile.
        if (query.profileCode == null) {
            // Without a profile neither domain nor context usages are searched
            response.put(DOMAIN_NOT_SEARCHED_FIELD, DOMAIN_NOT_SEARCHED_NOTE)
        }

        return response
    }

    /**
     * Only code and type go into the request; the profile is attached later by toQuery.
     */
    private fun buildRequest(arguments: Map<String, Any?>, elementType: SearchTargetType) = FindUsagesRequest(
        code = arguments.str("code"),
        type = elementType
    )

    private companion object {
        // The note points the caller to oblevik_list_profiles to find a profileCode for a re-run.
        const val DOMAIN_NOT_SEARCHED_NOTE =
            "Domain and context usages were not searched because profileCode was not given - they are searched " +
                "only within a single profile. Re-run with a profileCode (see oblevik_list_profiles) to check them."
    }

}
