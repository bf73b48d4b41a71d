/*
 * Exercises the utility MCP tools end to end: version, search, find usages and runtime request
 * generation. Each test first creates its own elements with codes starting `utl.`, then calls the
 * tool and checks the JSON it returns. The `codes` helper keeps only `utl.` codes as a set, so
 * elements other tests leave behind, and the order of hits, do not affect the assertions. Failing
 * calls go through `toolError`, whose result is checked by its error code.
 */
package io.oblevik.studio.mcp.tools.utility

import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.databind.JsonNode

class UtilityToolsTest : McpTestSupport() {
    /**
     * Each vararg pair becomes one argument map, with the name under `code` and the type under
     * `type`; `profileCode` is sent as null unless a profile is given.
     */
    private fun function(code: String, body: String, vararg args: Pair<String, String>, profile: String? = null) = tool(
        "oblevik_create_function",
        mapOf("code" to code, "body" to body, "profileCode" to profile, "arguments" to args.map { mapOf("code" to it.first, "type" to it.second) }),
    )

    /**
     * Reads `location.code` from every hit in the array under [kind], for example "function", and
     * keeps only the codes of this test class.
     */
    private fun JsonNode.codes(kind: String) = this[kind].values().map { it["location"]["code"].asString() }.filter { it.startsWith("utl.") }.toSet()

    @Test
    fun `get version reports the built version`() {
        assertEquals("1.0.0-SNAPSHOT", tool("oblevik_get_version")["studioVersion"].asString())
    }

    @Test
    fun `search finds a phrase in a part of a field, or only as the whole field`() {
        function("utl.premium.calc", "return 'premium'")
        function("utl.premium", "return 2")
        fun found(phrase: String, like: Boolean) = tool("oblevik_search", mapOf("searchPhrase" to phrase, "likeSearch" to like)).codes("function")
        // The upper-case phrase with like search matches both codes, so this mode ignores case and
        // also matches part of a field.
        assertEquals(setOf("utl.premium.calc", "utl.premium"), found("UTL.PREMIUM", true))
        // Without like search, `utl.premium.calc` drops out because the phrase is only part of its
        // code.
        assertEquals(setOf("utl.premium"), found("utl.premium", false))
        // Whole-field matching also covers function bodies: this phrase is exactly the body of
        // `utl.premium.calc`.
        assertEquals(setOf("utl.premium.calc"), found("return 'premium'", false))
    }

    @Test
    fun `find usages names the callers and says when domain and context were not searched`() {
        // The profile must exist before the functions are assigned to it.
        tool("oblevik_create_profile", mapOf("code" to "UTL"))
        function("utl.used", "return 1", profile = "UTL")
        function("utl.caller", "return call('utl.used')", profile = "UTL")
        val args = mapOf("code" to "utl.used", "elementType" to "FUNCTION")
        val anywhere = tool("oblevik_find_usages", args)
        assertEquals(setOf("utl.caller"), anywhere["searchResult"].codes("function"))
        // With no profile given, the result carries a note that domain and context were skipped.
        assertTrue(anywhere["domainNotSearched"].asString().startsWith("Domain and context usages were not searched"))
        val inProfile = tool("oblevik_find_usages", args + ("profileCode" to "UTL"))
        assertEquals(setOf("utl.caller"), inProfile["searchResult"].codes("function"))
        // Once a profile is given, the note is absent.
        assertFalse(inProfile.has("domainNotSearched"))
    }

    @Test
    fun `runtime request samples the context of a decision table and a flow and the arguments of a function`() {
        // The types are given in upper case here but come back in lower case from the runtime
        // request.
        function("utl.add", "return a + b", "a" to "INTEGER", "b" to "STRING")
        // Each input reads the context path `car.<code>`, and those paths are what the sample
        // lists.
        val level = { code: String -> mapOf("code" to code, "name" to code, "source" to "car.$code", "type" to "integer") }
        tool("oblevik_create_decision_table", mapOf("code" to "utl.dt", "inputs" to listOf(level("age"), level("year")), "outputs" to listOf(mapOf("code" to "f", "name" to "f", "type" to "string"))))
        // A single node calls `utl.add` and stores the result in `res`, the flow's returned
        // variable.
        val node = mapOf("id" to "n1", "position" to mapOf("x" to 0, "y" to 0), "action" to mapOf("type" to "FUNCTION", "value" to "utl.add", "outputVariable" to "res"))
        val body = mapOf(
            "startNodeId" to "n1", "arguments" to listOf(mapOf("name" to "age", "type" to "integer")),
            "variables" to listOf(mapOf("name" to "res", "type" to "object", "returned" to true)), "nodes" to listOf(node),
        )
        tool("oblevik_create_flow", mapOf("code" to "utl.flow", "body" to body))
        fun sample(code: String, type: String) = tool("oblevik_generate_runtime_request", mapOf("elementCode" to code, "elementType" to type))
        val dt = sample("utl.dt", "DECISION_TABLE")
        // The decision table's context properties are its input sources, in the order of its
        // inputs.
        assertEquals(listOf("car.age", "car.year"), dt["context"]["properties"].values().map { it["code"].asString() })
        assertEquals("utl.dt", dt["elements"][0]["code"].asString())
        val fn = sample("utl.add", "FUNCTION")["arguments"].values().map { it["code"].asString() to it["type"].asString() }
        assertEquals(listOf("a" to "integer", "b" to "string"), fn)
        val flow = sample("utl.flow", "FLOW")
        // The flow is created as `utl.flow`, but the request names it with the `{FLOW}` prefix.
        assertEquals("{FLOW}utl.flow", flow["elements"][0]["code"].asString())
        // The flow's context comes from its argument `age`, not from the function it calls.
        assertEquals(listOf("age"), flow["context"]["properties"].values().map { it["code"].asString() })
        val unknown = toolError("oblevik_generate_runtime_request", mapOf("elementCode" to "utl.none", "elementType" to "FUNCTION"))
        assertEquals("ELEMENT_NOT_FOUND", unknown.errorCode())
    }
}
