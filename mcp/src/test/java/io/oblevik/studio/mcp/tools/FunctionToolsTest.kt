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
        tags.add(listOf("i3tag"))
        val args = listOf(mapOf("code" to "a", "type" to "integer"), mapOf("code" to "c", "type" to "SPECIFIED_CLASS", "className" to "x.C"))
        create("i3f.add", "return a + 1", mapOf("arguments" to args, "tags" to listOf("i3tag")))
        val got = tool("oblevik_get_function", mapOf("code" to "i3f.add"))
        assertEquals("return a + 1", got["body"].asString())
        assertEquals("INTEGER", got["arguments"][0]["type"].asString())
        assertEquals("i3tag", got["tags"][0].asString())
    }

    @Test
    fun `create and get refuse what the tools promise to refuse`() {
        create("i3f.dup")
        assertEquals("FUNCTION_ALREADY_EXISTS", toolError("oblevik_create_function", mapOf("code" to "i3f.dup", "body" to "x")).errorCode())
        assertEquals("TAG_NOT_FOUND", toolError("oblevik_create_function", mapOf("code" to "i3f.t", "body" to "x", "tags" to listOf("i3none"))).errorCode())
        val noClass = mapOf("code" to "i3f.c", "body" to "x", "arguments" to listOf(mapOf("code" to "a", "type" to "EXTERNAL_CLASS")))
        assertEquals("FUNCTION_ARGUMENT_CLASS_NAME_REQUIRED", toolError("oblevik_create_function", noClass).errorCode())
        assertEquals("MUST_BE_NULL_OR_NOT_BLANK", toolError("oblevik_create_function", mapOf("code" to "i3f.p", "body" to "x", "profileCode" to " ")).errorCode())
        assertEquals("PROFILE_NOT_FOUND", toolError("oblevik_create_function", mapOf("code" to "i3f.p", "body" to "x", "profileCode" to "I3NONE")).errorCode())
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_get_function", mapOf("code" to "i3f.none")).errorCode())
    }

    @Test
    fun `update replaces the whole function`() {
        create("i3f.upd", "return a", mapOf("description" to "old", "arguments" to listOf(mapOf("code" to "a", "type" to "STRING"))))
        val updated = tool("oblevik_update_function", mapOf("code" to "i3f.upd", "body" to "return 2", "type" to "PYTHON"))
        assertEquals(2, updated["version"].asInt())
        assertEquals("return 2", body("i3f.upd"))
        val got = tool("oblevik_get_function", mapOf("code" to "i3f.upd"))
        assertEquals("PYTHON", got["type"].asString())
        assertTrue(got["arguments"].isEmpty && got["description"].isNull)
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_update_function", mapOf("code" to "i3f.none", "body" to "x")).errorCode())
    }

    @Test
    fun `list filters by code, tags and types within a profile and pages`() {
        profiles.save(Profile("I3P", null, null))
        tags.add(listOf("i3list"))
        listOf("i3f.l.b", "i3f.l.a", "i3f.l.c").forEach { create(it, extra = mapOf("profileCode" to "I3P", "tags" to listOf("i3list"))) }
        create("i3f.l.d", extra = mapOf("profileCode" to "I3P", "type" to "RHINO"))
        create("i3f.l.outside")
        fun codes(args: Map<String, Any?>) = tool("oblevik_list_functions", mapOf("profileCode" to "I3P") + args).values().map { it["code"].asString() }
        assertEquals(listOf("i3f.l.a", "i3f.l.b", "i3f.l.c", "i3f.l.d"), codes(emptyMap()))
        assertEquals(listOf("i3f.l.c"), codes(mapOf("filterTags" to listOf("i3list"), "pageSize" to 2, "pageNumber" to 1)))
        assertEquals(listOf("i3f.l.d"), codes(mapOf("filterTypes" to listOf("rhino"), "filterCode" to "L.D")))
        assertEquals("MUST_BE_ONE_OF", toolError("oblevik_list_functions", mapOf("filterTypes" to listOf("JAVA"))).errorCode())
    }

    @Test
    fun `rename moves the function with its history`() {
        create("i3f.old")
        val renamed = tool("oblevik_rename_function", mapOf("oldCode" to "i3f.old", "newCode" to "i3f.new"))
        assertEquals("i3f.new", renamed["code"].asString())
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_get_function", mapOf("code" to "i3f.old")).errorCode())
        assertEquals(2, tool("oblevik_get_function_history", mapOf("code" to "i3f.new")).size())
        create("i3f.taken")
        assertEquals("FUNCTION_ALREADY_EXISTS", toolError("oblevik_rename_function", mapOf("oldCode" to "i3f.new", "newCode" to "i3f.taken")).errorCode())
    }

    @Test
    fun `history lists every version, and atVersion and asOf read them back`() {
        create("i3f.hist", "v1")
        tool("oblevik_update_function", mapOf("code" to "i3f.hist", "body" to "v2"))
        tool("oblevik_delete_function", mapOf("codes" to listOf("i3f.hist"), "confirm" to true))
        val history = tool("oblevik_get_function_history", mapOf("code" to "i3f.hist"))
        assertEquals(listOf("CREATE", "UPDATE", "DELETE"), history.values().map { it["operation"].asString() })
        assertEquals("v2", history[1]["state"]["body"].asString())
        assertTrue(history[2]["state"].isNull)
        assertEquals("v1", functions.getFunction(GetFunctionQuery("i3f.hist", null, atVersion = 1)).body)
        val asOf = LocalDateTime.parse(history[1]["date"].asString())
        assertEquals("v2", functions.getFunction(GetFunctionQuery("i3f.hist", null, asOf = asOf)).body)
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_get_function_history", mapOf("code" to "i3f.never")).errorCode())
    }

    @Test
    fun `delete is blocked while another function names it, and goes through with confirm`() {
        create("i3f.used")
        create("i3f.caller", "return call('i3f.used') + call(\"{FLOW}i3f.flow\")")
        val blocked = tool("oblevik_delete_function", mapOf("codes" to listOf("i3f.used")))
        assertFalse(blocked["deleted"].asBoolean())
        assertEquals("function: i3f.caller", blocked["usages"]["i3f.used"][0].asString())
        assertEquals("i3f.caller", search.findUsages(FindUsagesQuery("i3f.flow", null, SearchTargetType.FLOW)).searchResult.function.single().location.code)
        assertTrue(search.findUsages(FindUsagesQuery("i3f.caller", null, SearchTargetType.FUNCTION)).searchResult.function.isEmpty())
        assertTrue(tool("oblevik_delete_function", mapOf("codes" to listOf("i3f.used"), "confirm" to true))["deleted"].asBoolean())
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_get_function", mapOf("code" to "i3f.used")).errorCode())
    }

    @Test
    fun `export writes a ZIP that import reads back`() {
        create("i3f.exp", "return 'exported'", mapOf("description" to "round trip"))
        val export = tool("oblevik_export_functions", mapOf("codes" to listOf("i3f.exp")))
        assertTrue(Files.size(Paths.get(export["filePath"].asString())) > 0)
        tool("oblevik_delete_function", mapOf("codes" to listOf("i3f.exp"), "confirm" to true))
        val report = tool("oblevik_import_functions", mapOf("filePath" to export["filePath"].asString()))
        assertEquals("INFO", report["status"].asString())
        val back = tool("oblevik_get_function", mapOf("code" to "i3f.exp"))
        assertEquals("return 'exported'", back["body"].asString())
        assertEquals("round trip", back["description"].asString())
    }

    @Test
    fun `search finds the phrase in function fields, a like search line by line`() {
        create("i3f.find", "def x = 1\nreturn i3needle + x", mapOf("arguments" to listOf(mapOf("code" to "i3needle", "type" to "INTEGER"))))
        fun hits(phrase: String, like: Boolean) = search.search(
            SearchRequest(phrase, SearchRequest.SearchConfiguration(like, emptySet(), emptySet(), FunctionElement.entries.toSet(), emptySet(), emptySet(), emptySet()))
                .toQuery(null),
        ).function.map { it.searchElement to it.value }
        assertEquals(listOf(FunctionElement.ARGUMENT to "i3needle", FunctionElement.BODY to "return i3needle + x"), hits("I3NEEDLE", true))
        assertEquals(listOf(FunctionElement.ARGUMENT to "i3needle"), hits("i3needle", false))
    }
}
