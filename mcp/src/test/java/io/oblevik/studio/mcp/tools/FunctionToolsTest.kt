/*
 * Runs the function MCP tools end to end through tool and toolError. FunctionFacade and
 * SearchFacade are called directly where a test checks versioned reads, usages or search hits. The
 * injected ProfileStore and TagStore seed the profiles and tags that create calls refer to, and
 * every function code starts with "fntf.". The tests check storage, validation codes, whole-object
 * update, listing, rename with history, versioned reads, usage-blocked delete, export and import,
 * and search.
 */
package io.oblevik.studio.mcp.tools

import io.oblevik.studio.app.function.dto.GetFunctionQuery
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.ProfileStore
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.app.search.`in`.adapter.mvc.SearchRequest
import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.tag.TagStore
import io.oblevik.studio.domain.profile.Profile
import io.oblevik.studio.domain.search.FunctionElement
import io.oblevik.studio.domain.search.SearchTargetType
import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDateTime

class FunctionToolsTest : McpTestSupport() {
    @Autowired
    private lateinit var functions: FunctionFacade

    @Autowired
    private lateinit var search: SearchFacade

    @Autowired
    private lateinit var tags: TagStore

    @Autowired
    private lateinit var profiles: ProfileStore

    private fun create(code: String, body: String = "return 1", extra: Map<String, Any?> = emptyMap()) =
        tool("oblevik_create_function", mapOf("code" to code, "body" to body) + extra)

    private fun body(code: String) = tool("oblevik_get_function", mapOf("code" to code))["body"].asString()

    @Test
    fun `create stores plain source that get returns`() {
        tags.add(listOf("fnttag"))
        // The lower-case "integer" comes back as INTEGER from get. A SPECIFIED_CLASS argument
        // carries its className.
        val args = listOf(mapOf("code" to "a", "type" to "integer"), mapOf("code" to "c", "type" to "SPECIFIED_CLASS", "className" to "x.C"))
        create("fntf.add", "return a + 1", mapOf("arguments" to args, "tags" to listOf("fnttag")))
        val got = tool("oblevik_get_function", mapOf("code" to "fntf.add"))
        assertEquals("return a + 1", got["body"].asString())
        assertEquals("INTEGER", got["arguments"][0]["type"].asString())
        assertEquals("fnttag", got["tags"][0].asString())
    }

    @Test
    fun `create and get refuse what the tools promise to refuse`() {
        create("fntf.dup")
        assertEquals("FUNCTION_ALREADY_EXISTS", toolError("oblevik_create_function", mapOf("code" to "fntf.dup", "body" to "x")).errorCode())
        assertEquals("TAG_NOT_FOUND", toolError("oblevik_create_function", mapOf("code" to "fntf.t", "body" to "x", "tags" to listOf("fntnone"))).errorCode())
        val noClass = mapOf("code" to "fntf.c", "body" to "x", "arguments" to listOf(mapOf("code" to "a", "type" to "EXTERNAL_CLASS")))
        // An EXTERNAL_CLASS argument without a className is rejected.
        assertEquals("FUNCTION_ARGUMENT_CLASS_NAME_REQUIRED", toolError("oblevik_create_function", noClass).errorCode())
        // A blank profileCode fails the argument check before any lookup, while an unknown but
        // non-blank profileCode reaches the lookup and gets PROFILE_NOT_FOUND.
        assertEquals("MUST_BE_NULL_OR_NOT_BLANK", toolError("oblevik_create_function", mapOf("code" to "fntf.p", "body" to "x", "profileCode" to " ")).errorCode())
        assertEquals("PROFILE_NOT_FOUND", toolError("oblevik_create_function", mapOf("code" to "fntf.p", "body" to "x", "profileCode" to "FNTNONE")).errorCode())
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_get_function", mapOf("code" to "fntf.none")).errorCode())
    }

    @Test
    fun `update replaces the whole function`() {
        create("fntf.upd", "return a", mapOf("description" to "old", "arguments" to listOf(mapOf("code" to "a", "type" to "STRING"))))
        // The update sends only code, body and type. It raises the version to 2 and clears the
        // description and arguments, because update replaces the whole function.
        val updated = tool("oblevik_update_function", mapOf("code" to "fntf.upd", "body" to "return 2", "type" to "PYTHON"))
        assertEquals(2, updated["version"].asInt())
        assertEquals("return 2", body("fntf.upd"))
        val got = tool("oblevik_get_function", mapOf("code" to "fntf.upd"))
        assertEquals("PYTHON", got["type"].asString())
        assertTrue(got["arguments"].isEmpty && got["description"].isNull)
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_update_function", mapOf("code" to "fntf.none", "body" to "x")).errorCode())
    }

    @Test
    fun `list filters by code, tags and types within a profile and pages`() {
        profiles.save(Profile("FNTP", null, null))
        tags.add(listOf("fntlist"))
        // The functions are created in the order b, a, c and listed sorted by code. fntf.l.outside
        // has no profile, so it never appears in FNTP's listing.
        listOf("fntf.l.b", "fntf.l.a", "fntf.l.c").forEach { create(it, extra = mapOf("profileCode" to "FNTP", "tags" to listOf("fntlist"))) }
        create("fntf.l.d", extra = mapOf("profileCode" to "FNTP", "type" to "RHINO"))
        create("fntf.l.outside")
        fun codes(args: Map<String, Any?>) = tool("oblevik_list_functions", mapOf("profileCode" to "FNTP") + args).values().map { it["code"].asString() }
        assertEquals(listOf("fntf.l.a", "fntf.l.b", "fntf.l.c", "fntf.l.d"), codes(emptyMap()))
        // Three functions carry the tag. With zero-based paging, page 1 of size 2 holds only c.
        assertEquals(listOf("fntf.l.c"), codes(mapOf("filterTags" to listOf("fntlist"), "pageSize" to 2, "pageNumber" to 1)))
        // The type "rhino" matches RHINO ignoring case, and "L.D" matches part of fntf.l.d
        // ignoring case.
        assertEquals(listOf("fntf.l.d"), codes(mapOf("filterTypes" to listOf("rhino"), "filterCode" to "L.D")))
        // JAVA is not a function type constant.
        assertEquals("MUST_BE_ONE_OF", toolError("oblevik_list_functions", mapOf("filterTypes" to listOf("JAVA"))).errorCode())
    }

    @Test
    fun `rename moves the function with its history`() {
        create("fntf.old")
        val renamed = tool("oblevik_rename_function", mapOf("oldCode" to "fntf.old", "newCode" to "fntf.new"))
        assertEquals("fntf.new", renamed["code"].asString())
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_get_function", mapOf("code" to "fntf.old")).errorCode())
        // The history read under the new code has two entries, so the entry made under the old
        // code moved with it.
        assertEquals(2, tool("oblevik_get_function_history", mapOf("code" to "fntf.new")).size())
        create("fntf.taken")
        assertEquals("FUNCTION_ALREADY_EXISTS", toolError("oblevik_rename_function", mapOf("oldCode" to "fntf.new", "newCode" to "fntf.taken")).errorCode())
    }

    @Test
    fun `history lists every version, and atVersion and asOf read them back`() {
        create("fntf.hist", "v1")
        tool("oblevik_update_function", mapOf("code" to "fntf.hist", "body" to "v2"))
        // confirm is passed even though nothing uses fntf.hist.
        tool("oblevik_delete_function", mapOf("codes" to listOf("fntf.hist"), "confirm" to true))
        val history = tool("oblevik_get_function_history", mapOf("code" to "fntf.hist"))
        assertEquals(listOf("CREATE", "UPDATE", "DELETE"), history.values().map { it["operation"].asString() })
        assertEquals("v2", history[1]["state"]["body"].asString())
        // The DELETE event carries no state.
        assertTrue(history[2]["state"].isNull)
        // atVersion 1 reads the first body back. asOf set to the UPDATE event's date reads v2.
        assertEquals("v1", functions.getFunction(GetFunctionQuery("fntf.hist", null, atVersion = 1)).body)
        val asOf = LocalDateTime.parse(history[1]["date"].asString())
        assertEquals("v2", functions.getFunction(GetFunctionQuery("fntf.hist", null, asOf = asOf)).body)
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_get_function_history", mapOf("code" to "fntf.never")).errorCode())
    }

    @Test
    fun `delete is blocked while another function names it, and goes through with confirm`() {
        create("fntf.used")
        // The body names one function in single quotes and a flow in double quotes with the {FLOW}
        // prefix, and both are found as usages.
        create("fntf.caller", "return call('fntf.used') + call(\"{FLOW}fntf.flow\")")
        val blocked = tool("oblevik_delete_function", mapOf("codes" to listOf("fntf.used")))
        assertFalse(blocked["deleted"].asBoolean())
        assertEquals("function: fntf.caller", blocked["usages"]["fntf.used"][0].asString())
        assertEquals("fntf.caller", search.findUsages(FindUsagesQuery("fntf.flow", null, SearchTargetType.FLOW)).searchResult.function.single().location.code)
        // Nothing names fntf.caller, so it has no usages.
        assertTrue(search.findUsages(FindUsagesQuery("fntf.caller", null, SearchTargetType.FUNCTION)).searchResult.function.isEmpty())
        assertTrue(tool("oblevik_delete_function", mapOf("codes" to listOf("fntf.used"), "confirm" to true))["deleted"].asBoolean())
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_get_function", mapOf("code" to "fntf.used")).errorCode())
    }

    @Test
    fun `export writes a ZIP that import reads back`() {
        // The description is set so that the import below has to bring it back as well.
        create("fntf.exp", "return 'exported'", mapOf("description" to "round trip"))
        val export = tool("oblevik_export_functions", mapOf("codes" to listOf("fntf.exp")))
        assertTrue(Files.size(Paths.get(export["filePath"].asString())) > 0)
        tool("oblevik_delete_function", mapOf("codes" to listOf("fntf.exp"), "confirm" to true))
        val report = tool("oblevik_import_functions", mapOf("filePath" to export["filePath"].asString()))
        assertEquals("INFO", report["status"].asString())
        val back = tool("oblevik_get_function", mapOf("code" to "fntf.exp"))
        assertEquals("return 'exported'", back["body"].asString())
        assertEquals("round trip", back["description"].asString())
    }

    @Test
    fun `search finds the phrase in function fields, a like search line by line`() {
        // The body spans two lines, and the argument name also appears in the second line.
        create("fntf.find", "def x = 1\nreturn fntneedle + x", mapOf("arguments" to listOf(mapOf("code" to "fntneedle", "type" to "INTEGER"))))
        fun hits(phrase: String, like: Boolean) = search.search(
            SearchRequest(phrase, SearchRequest.SearchConfiguration(like, emptySet(), emptySet(), FunctionElement.entries.toSet(), emptySet(), emptySet(), emptySet()))
                .toQuery(null),
        ).function.map { it.searchElement to it.value }
        // The like search ignores case and finds the argument and only the body line that contains
        // the phrase. The exact search matches the argument value but not the body, which only
        // contains the phrase.
        assertEquals(listOf(FunctionElement.ARGUMENT to "fntneedle", FunctionElement.BODY to "return fntneedle + x"), hits("FNTNEEDLE", true))
        assertEquals(listOf(FunctionElement.ARGUMENT to "fntneedle"), hits("fntneedle", false))
    }
}
