/*
 * Tests the context type tools of a profile: create, read, list, rename, delete, attribute paths,
 * clear, export and import, the refusals, and the search over context elements. Each test makes
 * its own profile, CT-1 to CT-5, so types from one test do not show in another's listings. A new
 * profile already holds a Root type, which listings show first, and the paths tool walks
 * attributes from Root through the nested types. The helpers build the tool argument maps, and
 * toolError returns the refusal of a failed call, read here by its error code.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.domain.search.ContextElement
import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class ContextToolsTest : McpTestSupport() {
    @Autowired
    private lateinit var searchFacade: SearchFacade

    /**
     * Creates the profile and returns its code, so a test keeps the code and the creation on one
     * line.
     */
    private fun profile(code: String) = code.also { tool("oblevik_create_profile", mapOf("code" to it)) }

    /**
     * Builds one attribute map. multiValue defaults to false, and type is either a simple type
     * such as integer or string, or the name of another context type.
     */
    private fun attr(name: String, type: String, multiValue: Boolean = false) = mapOf("name" to name, "type" to type, "multiValue" to multiValue)

    private fun type(profile: String, name: String, vararg attributes: Map<String, Any>) =
        tool("oblevik_create_context_type", mapOf("profileCode" to profile, "name" to name, "attributes" to attributes.toList()))

    /**
     * newName is sent as null unless given; passing it renames the type, as the first test does
     * with Insured to Person.
     */
    private fun update(profile: String, name: String, vararg attributes: Map<String, Any>, newName: String? = null) =
        tool("oblevik_update_context_type", mapOf("profileCode" to profile, "name" to name, "newName" to newName, "attributes" to attributes.toList()))

    /**
     * Reads the path of each entry in the order the paths tool returns them.
     */
    private fun paths(profile: String) = tool("oblevik_get_context_type_paths", mapOf("profileCode" to profile)).values().map { it["path"].asString() }

    private fun names(profile: String) = tool("oblevik_list_context_types", mapOf("profileCode" to profile)).values().map { it["name"].asString() }

    @Test
    fun `create, get, list, update and delete a context type`() {
        val p = profile("CT-1")
        type(p, "Insured", attr("age", "integer"))
        assertEquals("integer", tool("oblevik_get_context_type", mapOf("profileCode" to p, "name" to "Insured"))["attributes"][0]["type"].asString())
        // Root, which the profile already has, is listed before the new type.
        assertEquals(listOf("Root", "Insured"), names(p))
        assertEquals("Person", update(p, "Insured", attr("name", "string"), newName = "Person")["name"].asString())
        assertEquals(listOf("Root", "Person"), names(p))
        assertEquals(true, tool("oblevik_delete_context_type", mapOf("profileCode" to p, "name" to "Person"))["deleted"].asBoolean())
        // A second delete of the same name is refused, which shows the first one removed the type.
        assertEquals("CONTEXT_TYPE_NOT_FOUND", toolError("oblevik_delete_context_type", mapOf("profileCode" to p, "name" to "Person")).errorCode())
    }

    @Test
    fun `paths walk nested types from the root and follow a rename, a used type is not deleted`() {
        val p = profile("CT-2")
        type(p, "Insured", attr("age", "integer"))
        // insured is multiValue with the complex type Insured, which is accepted; multiValue on a
        // simple type is refused in the refusal test.
        type(p, "Policy", attr("insured", "Insured", true), attr("no", "string"))
        update(p, "Root", attr("policy", "Policy"))
        // The rename changes only the type name, so attribute names and therefore paths stay the
        // same.
        update(p, "Insured", attr("age", "integer"), newName = "Person")
        // Paths run depth first: policy, then policy.insured and its age, then policy.no after
        // that subtree.
        assertEquals(listOf("policy", "policy.insured", "policy.insured.age", "policy.no"), paths(p))
        // Entry 1 is policy.insured, whose type now reads Person after the rename.
        assertEquals("Person", tool("oblevik_get_context_type_paths", mapOf("profileCode" to p))[1]["type"].asString())
        // Person is still held by the Policy attribute insured, so deleting it is refused.
        assertEquals("CONTEXT_TYPE_IN_USE", toolError("oblevik_delete_context_type", mapOf("profileCode" to p, "name" to "Person")).errorCode())
    }

    @Test
    fun `clear leaves an empty root, import reads the export back`() {
        val p = profile("CT-3")
        type(p, "Insured", attr("age", "integer"))
        update(p, "Root", attr("insured", "Insured"))
        // The export is taken before clear, so the file still holds Insured and the Root attribute
        // that uses it.
        val file = tool("oblevik_export_context", mapOf("profileCode" to p))["filePath"].asString()
        // Clear reports the removed types, here only Insured; Root stays, as the names check after
        // it shows.
        assertEquals("Insured", tool("oblevik_clear_context", mapOf("profileCode" to p))["deletedTypes"][0].asString())
        assertEquals(listOf("Root"), names(p))
        assertEquals("INFO", tool("oblevik_import_context", mapOf("profileCode" to p, "filePath" to file))["status"].asString())
        // The import restores the Root attribute, so the paths are back as before the clear.
        assertEquals(listOf("insured", "insured.age"), paths(p))
    }

    @Test
    fun `refused - unknown type, multiValue on a simple type, a description starting with =`() {
        val p = profile("CT-4")
        // Each refused call uses the name Bad; the last check finds no type Bad, so none of the
        // refused calls created it.
        fun refusal(vararg attributes: Map<String, Any>) = toolError(
            "oblevik_create_context_type", mapOf("profileCode" to p, "name" to "Bad", "attributes" to attributes.toList()),
        ).errorCode()
        assertEquals("CONTEXT_ATTRIBUTE_TYPE_UNKNOWN", refusal(attr("x", "Missing")))
        assertEquals("CONTEXT_MULTI_VALUE_NOT_ALLOWED", refusal(attr("x", "integer", true)))
        // The description is added to the attribute map; a description starting with = is refused.
        assertEquals("CONTEXT_DESCRIPTION_INVALID", refusal(attr("x", "string") + ("description" to "=1+1")))
        assertEquals("CONTEXT_TYPE_NOT_FOUND", toolError("oblevik_update_context_type", mapOf("profileCode" to p, "name" to "Bad")).errorCode())
    }

    @Test
    fun `search finds context type names and attributes of the profile`() {
        val p = profile("CT-5")
        type(p, "Vehicle", attr("vehicleAge", "integer"))
        // Searches for vehicle in profile CT-5 with only the context element set filled and every
        // other element set empty.
        val query = SearchQuery("vehicle", p, true, emptySet(), emptySet(), emptySet(), emptySet(), emptySet(), ContextElement.entries.toSet())
        val hits = searchFacade.search(query).context.map { it.searchElement to it.value }
        // Both the type name Vehicle and the attribute vehicleAge match the lower-case query, type
        // name first.
        assertEquals(listOf(ContextElement.NAME to "Vehicle", ContextElement.ATTRIBUTE to "vehicleAge"), hits)
        // The same query with no profile code finds no context hits.
        assertEquals(emptyList<Any>(), searchFacade.search(query.copy(profileCode = null)).context)
    }
}
