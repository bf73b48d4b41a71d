/*
 * Tests the domain configuration tools: the element tree built from a profile's domain types,
 * element and collection details, setting and updating attributes, renames, deletion, export and
 * import, default-value propagation, moving elements between profiles, and search and usages over
 * domain values. Each test builds a fresh profile through profile(), which defines COVERAGE, PLAN
 * and ROOT and, unless elements is false, creates the plan FULL holding the coverage BI. Paths
 * read as /COLLECTION[CODE]/ steps from the root, and bi holds the path of that coverage. Search
 * checks call SearchFacade directly, and WorkSessionStore only publishes a leftover open session
 * before a profile delete.
 */
package io.oblevik.studio.mcp.tools.domain

import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.search.DomainElement
import io.oblevik.studio.domain.search.SearchTargetType
import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import tools.jackson.databind.JsonNode

class DomainConfigurationToolsTest : McpTestSupport() {
    @Autowired
    private lateinit var workSessions: WorkSessionStore

    @Autowired
    private lateinit var search: SearchFacade

    /**
     * LIMIT carries a default of 1000 and RATE none, so a new coverage reads 1000 for LIMIT and a
     * null value for RATE.
     */
    private val limit = mapOf("code" to "LIMIT", "name" to "Limit", "defaultValue" to "1000")
    private val rate = mapOf("code" to "RATE", "name" to "Rate")
    /**
     * Written with the trailing slash, the form the tools return for element paths.
     */
    private val bi = "/PLANS[FULL]/COVERAGES[BI]/"

    /** ROOT -PLANS-> PLAN -COVERAGES (in the tree) and DISCOUNTS-> COVERAGE (LIMIT default 1000, RATE), holding [bi]. */
    private fun profile(code: String, elements: Boolean = true) = code.also {
        tool("oblevik_create_profile", mapOf("code" to it))
        // COVERAGE is defined before PLAN and PLAN before ROOT, so each component names a type
        // that already exists.
        type(it, "COVERAGE", attributes = listOf(limit, rate))
        type(it, "PLAN", component("COVERAGES", "COVERAGE", true), component("DISCOUNTS", "COVERAGE", false))
        type(it, "ROOT", component("PLANS", "PLAN", true))
        if (elements) {
            create(it, "/PLANS", "FULL")
            // The collection path is given here without a trailing slash.
            create(it, "/PLANS[FULL]/COVERAGES", "BI")
        }
    }

    private fun component(code: String, typeCode: String, inTree: Boolean) = mapOf("code" to code, "name" to code, "typeCode" to typeCode, "inTree" to inTree)

    /**
     * The update tool serves both to create a type the profile lacks and to replace one it has, so
     * profile() and later redefinitions use the same call.
     */
    private fun type(profile: String, code: String, vararg components: Map<String, Any>, attributes: List<Map<String, Any>> = emptyList()) =
        tool(
            "oblevik_update_domain_type",
            mapOf("profileCode" to profile, "code" to code, "name" to code, "components" to components.toList(), "attributes" to attributes),
        )

    private fun creation(profile: String, collectionPath: String, code: String) =
        mapOf("profileCode" to profile, "collectionPath" to collectionPath, "code" to code, "name" to code)

    private fun create(profile: String, collectionPath: String, code: String) = tool("oblevik_create_domain_element", creation(profile, collectionPath, code))

    private fun details(profile: String, path: String) = tool("oblevik_get_domain_element_details", mapOf("profileCode" to profile, "path" to path))

    /**
     * valueType defaults to LITERAL; other tests pass FUNCTION or PARAMETER.
     */
    private fun set(profile: String, path: String, attribute: String, value: String, type: String = "LITERAL") = tool(
        "oblevik_set_domain_attribute",
        mapOf("profileCode" to profile, "path" to path, "attributeCode" to attribute, "value" to value, "valueType" to type),
    )

    /**
     * Picks the single attribute with the given code and returns its value node; single throws if
     * the code is missing or appears twice.
     */
    private fun JsonNode.value(code: String) = this["attributes"].values().single { it["code"].asString() == code }["value"]

    /**
     * The value node holds the text under value and its kind under type.
     */
    private fun JsonNode.text(code: String) = value(code)["value"].asString()

    @Test
    fun `create gives an element its type's defaults, as tree, details and collection show, paths with or without the slash`() {
        val p = profile("DC-1")
        // The root's first child is the PLANS collection, and each collection node lists its
        // elements as children.
        val plans = tool("oblevik_get_domain_configuration_tree", mapOf("profileCode" to p))["children"][0]
        assertEquals("/PLANS/", plans["path"].asString())
        val full = plans["children"][0]
        assertEquals("/PLANS[FULL]/", full["path"].asString())
        assertEquals(bi, full["children"][0]["children"][0]["path"].asString())
        // DISCOUNTS, the second collection of FULL, has no elements at this point.
        assertEquals(0, full["children"][1]["children"].size())
        // This collection path ends with a slash, unlike the ones in profile(); both forms are
        // accepted.
        create(p, "/PLANS[FULL]/DISCOUNTS/", "D1")
        // Details are asked for without the trailing slash and come back with the slashed path.
        val element = details(p, bi.removeSuffix("/"))
        assertEquals(bi, element["path"].asString())
        assertEquals("1000", element.text("LIMIT"))
        assertTrue(element.value("RATE").isNull)
        val discounts = tool("oblevik_get_domain_collection_details", mapOf("profileCode" to p, "path" to "/PLANS[FULL]/DISCOUNTS"))
        assertEquals("D1", discounts["elements"].single()["code"].asString())
    }

    @Test
    fun `a taken code, a collection the type lacks, an unknown path, a bad code and the root are refused`() {
        val p = profile("DC-2")
        assertEquals("DOMAIN_ELEMENT_ALREADY_EXISTS", toolError("oblevik_create_domain_element", creation(p, "/PLANS[FULL]/COVERAGES", "BI")).errorCode())
        assertEquals("DOMAIN_COLLECTION_NOT_FOUND", toolError("oblevik_create_domain_element", creation(p, "/PLANS[FULL]/OPTIONS", "O")).errorCode())
        // A code holding brackets, the delimiters of the path syntax, is refused.
        assertEquals("DOMAIN_CODE_INVALID", toolError("oblevik_create_domain_element", creation(p, "/PLANS", "A[1]")).errorCode())
        assertEquals("DOMAIN_ELEMENT_NOT_FOUND", toolError("oblevik_get_domain_element_details", mapOf("profileCode" to p, "path" to "/PLANS[NONE]/")).errorCode())
        // The root path / names the root element, which cannot be deleted.
        assertEquals("DOMAIN_ROOT_ELEMENT_FIXED", toolError("oblevik_delete_domain_element", mapOf("profileCode" to p, "path" to "/")).errorCode())
    }

    @Test
    fun `set and update change what they name, a rename moves the subtree, search finds names and usages`() {
        val p = profile("DC-3")
        // Setting RATE returns the whole element: RATE is now typed FUNCTION and LIMIT still reads
        // 1000.
        val set = set(p, bi, "RATE", "dc.rate", "FUNCTION")
        assertEquals("FUNCTION", set.value("RATE")["type"].asString())
        assertEquals("1000", set.text("LIMIT"))
        // An unknown attribute comes back in an error field of the result, listing the available
        // codes.
        assertTrue(set(p, bi, "NONE", "x")["error"].asString().endsWith("Available: LIMIT, RATE"))
        val next = mapOf("code" to "NEXT", "name" to "Next", "value" to "{FLOW}dc.flow", "type" to "FLOW")
        // The attributes list names LIMIT with no value, which clears it, while RATE is left out
        // and keeps dc.rate.
        val update = mapOf("profileCode" to p, "path" to bi, "code" to "BI", "name" to "Bodily injury", "attributes" to listOf(mapOf("code" to "LIMIT")))
        // The dynamic attribute NEXT is added with a FLOW value, which the flow usage check below
        // finds.
        val updated = tool("oblevik_update_domain_element", update + ("dynamicAttributes" to listOf(next)))
        assertTrue(updated.value("LIMIT").isNull)
        assertEquals("dc.rate", updated.text("RATE"))
        assertEquals("FLOW", updated["dynamicAttributes"][0]["type"].asString())
        fun usages(code: String, type: SearchTargetType) =
            search.findUsages(FindUsagesQuery(code, p, type)).searchResult.domain.map { "${it.location.code} ${it.location.additionalName}" }
        assertEquals(listOf("$bi RATE"), usages("dc.rate", SearchTargetType.FUNCTION))
        assertEquals(listOf("$bi NEXT"), usages("dc.flow", SearchTargetType.FLOW))
        // The same code searched under another target type gives no usages.
        assertEquals(emptyList<String>(), usages("dc.rate", SearchTargetType.DECISION_TABLE))
        val query = SearchQuery("bodily", p, true, emptySet(), emptySet(), emptySet(), emptySet(), DomainElement.entries.toSet(), emptySet())
        // bodily matches only the NAME, Bodily injury, set by the update above.
        assertEquals(listOf(DomainElement.NAME), search.search(query).domain.map { it.searchElement })
        // Renaming FULL to BASIC moves its subtree, so BI is found under the new path and the old
        // bi path no longer resolves.
        tool("oblevik_update_domain_element", mapOf("profileCode" to p, "path" to "/PLANS[FULL]", "code" to "BASIC", "name" to "Basic"))
        assertEquals("Bodily injury", details(p, "/PLANS[BASIC]/COVERAGES[BI]/")["name"].asString())
        assertEquals("DOMAIN_ELEMENT_NOT_FOUND", toolError("oblevik_get_domain_element_details", mapOf("profileCode" to p, "path" to bi)).errorCode())
    }

    @Test
    fun `delete removes the subtree, import of the export restores it and with removeUnused drops later elements`() {
        val p = profile("DC-4")
        set(p, bi, "RATE", "dc.table", "PARAMETER")
        // Kept to compare with the details after the import restores the element.
        val before = details(p, bi)
        val file = tool("oblevik_export_domain_configuration", mapOf("profileCode" to p))["filePath"].asString()
        // Deleting FULL removes one descendant, BI, since DISCOUNTS holds nothing in this profile.
        assertEquals(1, tool("oblevik_delete_domain_element", mapOf("profileCode" to p, "path" to "/PLANS[FULL]"))["removedDescendants"].asInt())
        create(p, "/PLANS", "EXTRA")
        // Without removeUnused the import brings back FULL and BI with the set RATE and leaves
        // EXTRA in place.
        tool("oblevik_import_domain_configuration", mapOf("profileCode" to p, "filePath" to file))
        assertEquals(before, details(p, bi))
        val report = tool("oblevik_import_domain_configuration", mapOf("profileCode" to p, "filePath" to file, "removeUnused" to true))
        // With removeUnused the only reported item is EXTRA, the element created after the export.
        assertEquals("/PLANS[EXTRA]/ removed", report["items"].single().let { "${it["code"].asString()} ${it["message"].asString()}" })
    }

    @Test
    fun `deleting a type or dropping a component deletes its elements, so the export imports back and the type comes back empty`() {
        val p = profile("DC-9")
        // Deleting COVERAGE also deletes BI, so the export holds FULL with no coverages.
        tool("oblevik_delete_domain_type", mapOf("profileCode" to p, "code" to "COVERAGE"))
        val file = tool("oblevik_export_domain_configuration", mapOf("profileCode" to p))["filePath"].asString()
        tool("oblevik_import_domain_configuration", mapOf("profileCode" to p, "filePath" to file))
        type(p, "COVERAGE", attributes = listOf(limit, rate))
        // PLAN comes back with COVERAGES only, and BI does not return with the type.
        type(p, "PLAN", component("COVERAGES", "COVERAGE", true))
        assertEquals("FULL", details(p, "/PLANS[FULL]/")["code"].asString())
        assertEquals("DOMAIN_ELEMENT_NOT_FOUND", toolError("oblevik_get_domain_element_details", mapOf("profileCode" to p, "path" to bi)).errorCode())
        create(p, "/PLANS[FULL]/COVERAGES", "BI")
        // Redefining PLAN with no components drops COVERAGES and the new BI with it, before the
        // second export and import round trip.
        type(p, "PLAN")
        val dropped = tool("oblevik_export_domain_configuration", mapOf("profileCode" to p))["filePath"].asString()
        tool("oblevik_import_domain_configuration", mapOf("profileCode" to p, "filePath" to dropped))
    }

    @Test
    fun `a new or changed default reaches the type's elements as its action says, an unchanged one leaves them`() {
        val p = profile("DC-5")
        val d1 = "/PLANS[FULL]/DISCOUNTS[D1]/"
        create(p, "/PLANS[FULL]/DISCOUNTS", "D1")
        set(p, bi, "RATE", "own")
        val added = mapOf("code" to "NEW", "name" to "New", "defaultValue" to "n")
        // LIMIT's default becomes 2000 with action NO_CHANGES, RATE gets default r with
        // ADD_NEW_DEFAULT, and NEW is a new attribute with default n.
        val kept = limit + ("defaultValue" to "2000") + ("action" to "NO_CHANGES")
        type(p, "COVERAGE", attributes = listOf(kept, rate + ("defaultValue" to "r") + ("action" to "ADD_NEW_DEFAULT"), added))
        // BI keeps 1000 for LIMIT and its own RATE, and the new attribute takes its default n.
        assertEquals(listOf("1000", "own", "n"), listOf(details(p, bi).text("LIMIT"), details(p, bi).text("RATE"), details(p, bi).text("NEW")))
        // D1 had no RATE value, so ADD_NEW_DEFAULT gives it r.
        assertEquals("r", details(p, d1).text("RATE"))
        // With no action, the default changed to 3000 reaches BI's LIMIT, while RATE's default
        // stays r and BI keeps own.
        type(p, "COVERAGE", attributes = listOf(limit + ("defaultValue" to "3000"), rate + ("defaultValue" to "r")))
        assertEquals(listOf("3000", "own"), listOf(details(p, bi).text("LIMIT"), details(p, bi).text("RATE")))
    }

    @Test
    fun `assign moves a domain element with its subtree, profile delete removes the elements`() {
        val a = profile("DC-6")
        // DC-7 gets the same types but no elements, so the moved plan has an empty PLANS
        // collection to land in.
        val b = profile("DC-7", elements = false)
        // Assigning /PLANS[FULL] moves the plan with its coverage BI from DC-6 to DC-7.
        tool("oblevik_assign_to_profile", mapOf("type" to "DOMAIN", "codes" to listOf("/PLANS[FULL]"), "currentProfileCode" to a, "newProfileCode" to b))
        assertEquals("1000", details(b, bi).text("LIMIT"))
        assertEquals("DOMAIN_ELEMENT_NOT_FOUND", toolError("oblevik_get_domain_element_details", mapOf("profileCode" to a, "path" to bi)).errorCode())
        // Delete is refused while the user has an open session: close one other tests may have left.
        workSessions.openSession()?.let { workSessions.publish(it) }
        // The count of deleted domain elements is 2: FULL and BI.
        assertEquals(2, tool("oblevik_delete_profile", mapOf("code" to b, "confirm" to true))["deletedElements"]["DOMAIN"].asInt())
    }
}
