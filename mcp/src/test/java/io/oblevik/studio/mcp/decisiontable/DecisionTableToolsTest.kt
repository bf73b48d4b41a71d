/*
 * Runs the decision-table MCP tools end to end. Tables are created through
 * oblevik_create_decision_table, rows are added with CREATE entries through the matrix update
 * tool, and the tests then check reads, error codes and work-session state. The private helpers
 * build the JSON argument maps for levels, tables and rows. Successful calls go through tool, and
 * failing calls go through codeError, which keeps only the error code. The injected stores seed
 * tags and profiles and let a test inspect or edit the open work session directly, while
 * SearchFacade is called directly for usage and search checks. Each test uses its own codes
 * starting with "dtt.", so the prefix filters in the list test only count tables made there, even
 * though the Spring context is shared.
 */
package io.oblevik.studio.mcp.decisiontable

import io.oblevik.studio.app.profile.out.port.ProfileStore
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.app.tag.TagStore
import io.oblevik.studio.app.worksession.repository.ElementKey
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.profile.DefaultTag
import io.oblevik.studio.domain.profile.Profile
import io.oblevik.studio.domain.search.DecisionTableElement
import io.oblevik.studio.domain.search.DecisionTableMatrixElement
import io.oblevik.studio.domain.search.SearchTargetType
import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import tools.jackson.databind.JsonNode

class DecisionTableToolsTest : McpTestSupport() {
    @Autowired
    private lateinit var workSessions: WorkSessionStore

    @Autowired
    private lateinit var searchFacade: SearchFacade

    @Autowired
    private lateinit var profiles: ProfileStore

    @Autowired
    private lateinit var tags: TagStore

    /**
     * The "demo" and "motor" tags must exist before any create that names them, because an unknown
     * tag fails with TAG_NOT_FOUND.
     */
    @BeforeEach
    fun knownTags() = tags.add(listOf("demo", "motor"))

    /**
     * source is always "policy." plus the code. matcher and index default to null and are sent as
     * explicit JSON nulls.
     */
    private fun input(code: String, type: String = "string", matcher: String? = null, index: Int? = null) =
        mapOf("code" to code, "name" to code, "source" to "policy.$code", "type" to type, "matcher" to matcher, "index" to index)

    private fun output(code: String, type: String = "string") = mapOf("code" to code, "name" to code, "type" to type)

    /**
     * An integer input with the "between/ii" matcher; the rows written for it use ranges such as
     * "18 - 25".
     */
    private val ageInput = input("age", "integer", "between/ii")

    /**
     * The extra pairs follow code, inputs and outputs, so any optional table field such as tags,
     * profileCode, dictionary or alias can be added per call.
     */
    private fun table(code: String, inputs: List<Any>, outputs: List<Any>, vararg more: Pair<String, Any?>) =
        mapOf("code" to code, "inputs" to inputs, "outputs" to outputs, *more)

    /**
     * more comes after parameters with defaults, so callers pass it by name as an array, for
     * example more = arrayOf("profileCode" to "DTT").
     */
    private fun create(code: String, inputs: List<Any> = listOf(ageInput), outputs: List<Any> = listOf(output("f", "number")), vararg more: Pair<String, Any?>) =
        tool("oblevik_create_decision_table", table(code, inputs, outputs, *more))

    private fun createError(code: String, inputs: List<Any>, outputs: List<Any>, vararg more: Pair<String, Any?>) =
        codeError("oblevik_create_decision_table", table(code, inputs, outputs, *more))

    /**
     * Every row becomes a CREATE entry without an id, and the tool assigns the ids. After two such
     * rows, the next created row gets id 3.
     */
    private fun newRows(code: String, rows: Array<out List<String>>) = mapOf("code" to code, "entries" to rows.map { mapOf("action" to "CREATE", "values" to it) })

    private fun rows(code: String, vararg rows: List<String>) = tool("oblevik_update_decision_table_matrix", newRows(code, rows))

    private fun rowsError(code: String, vararg rows: List<String>) = codeError("oblevik_update_decision_table_matrix", newRows(code, rows))

    private fun matrix(code: String, vararg args: Pair<String, Any?>) = tool("oblevik_get_decision_table_matrix", mapOf("code" to code, *args))

    /**
     * Each row's values are rendered as JSON text, so the tests compare them to strings such as
     * ["1 - 2","9"].
     */
    private fun JsonNode.cells() = this["entries"].values().map { it["values"].toString() }

    /**
     * Returns null when the table is not registered in the open session. The !! fails the test if
     * no session is open at all.
     */
    private fun inSession(code: String, profileCode: String? = null) = workSessions.openSession()!!.entries
        .find { it.type == ElementType.DECISION_TABLE && it.key == ElementKey(profileCode, code) }

    private fun codeError(tool: String, args: Map<String, Any?>) = toolError(tool, args).errorCode()

    @Test
    fun `create stores the table in the work session and get returns it`() {
        // The inputs are passed as b and then a, but get returns the levels ordered by index,
        // giving a, b.
        val created = create("dtt.create", listOf(input("b", index = 1), input("a", index = 0)), listOf(output("x")), "tags" to listOf("demo"))
        assertEquals("dtt.create", created["table"]["code"].asString())
        assertEquals(workSessions.openSession()!!.id, created["workSessionId"].asInt())
        assertEquals("CREATE", inSession("dtt.create")!!.operation.name)
        val table = tool("oblevik_get_decision_table", mapOf("code" to "dtt.create"))
        assertEquals(listOf("a", "b"), table["input"]["levels"].values().map { it["code"].asString() })
        assertEquals("DECISION_TABLE_NOT_FOUND", codeError("oblevik_get_decision_table", mapOf("code" to "dtt.none")))
        // A second create with the same code fails even though its inputs differ.
        assertEquals("DECISION_TABLE_ALREADY_EXISTS", createError("dtt.create", emptyList(), listOf(output("x"))))
        assertEquals("TAG_NOT_FOUND", createError("dtt.tag", emptyList(), listOf(output("x")), "tags" to listOf("nope")))
    }

    @Test
    fun `list pages, filters and counts`() {
        // Tables a and b get "demo", and c gets "motor".
        listOf("dtt.list.a", "dtt.list.b", "dtt.list.c").forEach { create(it, more = arrayOf("tags" to listOf(if (it.endsWith("c")) "motor" else "demo"))) }
        // The upper-case filter still matches the lower-case codes. Paging is zero-based: the
        // three matches sort a, b, c, page 0 of size 2 holds a and b, and page 1 holds only c.
        val page = tool("oblevik_list_decision_tables", mapOf("filterCode" to "DTT.LIST", "pageSize" to 2, "pageNumber" to 1))
        assertEquals(3, page["totalCount"].asInt())
        assertEquals(listOf("dtt.list.c"), page["decisionTables"].values().map { it["code"].asString() })
        val tagged = tool("oblevik_list_decision_tables", mapOf("filterCode" to "dtt.list", "filterTags" to listOf("demo")))
        assertEquals(listOf("dtt.list.a", "dtt.list.b"), tagged["decisionTables"].values().map { it["code"].asString() })
    }

    @Test
    fun `a profile scopes the tables and its default tag is added and filtered by`() {
        // A profile whose default tag is "motor"; the boolean flags are passed as they stand.
        profiles.save(Profile("DTT", null, DefaultTag("motor", true, false, false, true, false, false)))
        create("dtt.profiled", more = arrayOf("profileCode" to "DTT"))
        create("dtt.profiled2", more = arrayOf("profileCode" to "DTT"))
        tool("oblevik_update_decision_table", table("dtt.profiled2", listOf(ageInput), listOf(output("f", "number")), "profileCode" to "DTT", "tags" to listOf("demo")))
        val listed = tool("oblevik_list_decision_tables", mapOf("profileCode" to "DTT"))
        // dtt.profiled was created without tags, yet it lists with "motor". dtt.profiled2 had its
        // tags replaced by "demo" and no longer appears in the profile's listing.
        assertEquals(listOf("dtt.profiled"), listed["decisionTables"].values().map { it["code"].asString() })
        assertEquals("[\"motor\"]", listed["decisionTables"][0]["tags"].toString())
        // Without a profileCode the lookup misses, so a table created under a profile is not found
        // at the top level.
        assertEquals("DECISION_TABLE_NOT_FOUND", codeError("oblevik_get_decision_table", mapOf("code" to "dtt.profiled")))
    }

    @Test
    fun `update keeps cells by level, fills new inputs with any and maps sorts to renamed outputs`() {
        val sort = mapOf("outputLevelCode" to "f", "orderDirection" to "ascending")
        create("dtt.update", listOf(ageInput), listOf(output("f", "number"), output("g")), "sorts" to listOf(sort))
        rows("dtt.update", listOf("18 - 25", "1.5", "x"))
        // A new input zone with action CREATE goes to index 0, age is kept, output f is renamed to
        // factor through newCode, and output g is left out, which removes it.
        val updated = tool(
            "oblevik_update_decision_table",
            mapOf(
                "code" to "dtt.update",
                "inputs" to listOf(input("zone", index = 0) + ("action" to "CREATE"), ageInput),
                "outputs" to listOf(mapOf("code" to "f", "newCode" to "factor", "name" to "F", "type" to "number")),
            ),
        )["table"]
        // The sort created on f now points at the renamed output.
        assertEquals("factor", updated["output"]["sorts"][0]["outputLevelCode"].asString())
        val page = matrix("dtt.update")
        assertEquals("[\"zone\",\"age\",\"factor\"]", page["columns"].toString())
        // The stored row keeps its age and f cells in their new columns, the new zone input is
        // filled with "*", and g's "x" is gone.
        assertEquals(listOf("[\"*\",\"18 - 25\",\"1.5\"]"), page.cells())
        val update = { inputs: List<Any> -> mapOf("code" to "dtt.update", "inputs" to inputs, "outputs" to listOf(output("factor", "number"))) }
        // An input without a CREATE action has to name an existing level.
        assertEquals("DECISION_TABLE_LEVEL_NOT_FOUND", codeError("oblevik_update_decision_table", update(listOf(input("ghost")))))
        assertEquals("DECISION_TABLE_LEVEL_ALREADY_EXISTS", codeError("oblevik_update_decision_table", update(listOf(input("age") + ("action" to "CREATE")))))
        // Redeclaring age without the between matcher leaves the stored "18 - 25" cell invalid, so
        // the whole update is rejected.
        assertEquals("MATRIX_INVALID_CELL_VALUE", codeError("oblevik_update_decision_table", update(listOf(input("zone"), input("age", "integer")))))
    }

    @Test
    fun `matrix rows follow the column order, and filters and paging apply to them`() {
        create("dtt.matrix", listOf(input("b", index = 1), input("a", "integer", index = 0)), listOf(output("f")))
        // Row values follow the column order a, b, f, which comes from the indexes and not from
        // the declaration order b, a.
        rows("dtt.matrix", *(1..5).map { listOf("$it", "b$it", "f$it") }.toTypedArray())
        assertEquals("[\"a\",\"b\",\"f\"]", matrix("dtt.matrix")["columns"].toString())
        // Zero-based paging: page 2 of size 2 holds only the fifth row. rowCount is still the full
        // 5.
        val page = matrix("dtt.matrix", "pageSize" to 2, "pageNumber" to 2)
        assertEquals(listOf("[\"5\",\"b5\",\"f5\"]"), page.cells())
        assertEquals(5, page["metadata"]["rowCount"].asInt())
        // "B2" matches "b2" ignoring case. The filters on b and f both have to hold for a row to
        // be returned.
        val filtered = matrix("dtt.matrix", "filters" to mapOf("b" to "B2", "f" to "2"))
        assertEquals(listOf("[\"2\",\"b2\",\"f2\"]"), filtered.cells())
        assertEquals(0, matrix("dtt.matrix", "filters" to mapOf("b" to "x"))["metadata"]["rowCount"].asInt())
        // metadataOnly skips the rows but still counts all of them.
        assertEquals(5, matrix("dtt.matrix", "metadataOnly" to true)["metadata"]["rowCount"].asInt())
        assertEquals("MATRIX_UNKNOWN_FILTER_LEVEL", codeError("oblevik_get_decision_table_matrix", mapOf("code" to "dtt.matrix", "filters" to mapOf("nope" to "1"))))
    }

    @Test
    fun `matrix update creates, updates and deletes rows of an open table, all or none`() {
        create("dtt.rows")
        rows("dtt.rows", listOf("1 - 2", "1"), listOf("3 - 4", "2"))
        // One batch updates row 1, deletes row 2 and creates a row whose output cell is a function
        // reference. The new row gets id 3 after the existing 1 and 2.
        val result = tool(
            "oblevik_update_decision_table_matrix",
            mapOf("code" to "dtt.rows", "entries" to listOf(
                mapOf("action" to "UPDATE", "id" to 1, "values" to listOf("1 - 2", "9")),
                mapOf("action" to "DELETE", "id" to 2, "values" to emptyList<Any>()),
                mapOf("action" to "CREATE", "values" to listOf("5 - *", "$" + "f dtt.fn")),
            )),
        )
        assertEquals("[3]", result["created"].toString())
        assertEquals(listOf("[\"1 - 2\",\"9\"]", "[\"5 - *\",\"\$f dtt.fn\"]"), matrix("dtt.rows").cells())
        fun entries(vararg e: Map<String, Any?>) = mapOf("code" to "dtt.rows", "entries" to e.toList())
        val good = mapOf("action" to "CREATE", "values" to listOf("7 - 8", "1"))
        // The valid CREATE in this batch is not kept when another entry names a missing row id, so
        // the batch is applied whole or not at all.
        assertEquals("MATRIX_ROW_NOT_FOUND", codeError("oblevik_update_decision_table_matrix", entries(good, mapOf("id" to 99, "values" to listOf("1", "1")))))
        assertEquals("MATRIX_ROW_VALUES_COUNT", rowsError("dtt.rows", listOf("1", "2", "3")))
        // "1-2" without spaces is not a valid range cell, and "x" is not a valid value for the
        // number output.
        assertEquals("MATRIX_INVALID_CELL_VALUE", rowsError("dtt.rows", listOf("1-2", "1")))
        assertEquals("MATRIX_INVALID_CELL_VALUE", rowsError("dtt.rows", listOf("1 - 2", "x")))
        // After the failed batches above, the two rows are unchanged.
        assertEquals(2, matrix("dtt.rows")["metadata"]["rowCount"].asInt())
        // Once the table's entry is removed from the work session, the table counts as not open
        // and matrix updates are refused.
        workSessions.openSession()!!.entries.remove(inSession("dtt.rows"))
        assertEquals("MATRIX_TABLE_NOT_OPEN", codeError("oblevik_update_decision_table_matrix", entries(good)))
    }

    @Test
    fun `open registers the table in the open work session once`() {
        create("dtt.open")
        // The entry written by create is removed first, so the first open has to register the
        // table again, this time as UPDATE.
        workSessions.openSession()!!.entries.remove(inSession("dtt.open"))
        assertFalse(tool("oblevik_open_decision_table", mapOf("code" to "dtt.open"))["alreadyOpen"].asBoolean())
        assertEquals("UPDATE", inSession("dtt.open")!!.operation.name)
        assertTrue(tool("oblevik_open_decision_table", mapOf("code" to "dtt.open"))["alreadyOpen"].asBoolean())
    }

    @Test
    fun `dictionaries and aliases are checked, an alias mirrors its master read-only`() {
        assertEquals("DECISION_TABLE_DICTIONARY_WITH_INPUTS", createError("dtt.dict", listOf(input("a")), listOf(output("v")), "dictionary" to true))
        // A dictionary has no inputs. Its rows hold just the output value, here CAR and VAN.
        create("dtt.dict", emptyList(), listOf(output("v")), "dictionary" to true)
        rows("dtt.dict", listOf("CAR"), listOf("VAN"))
        // Giving an input the dictionary's code as its type limits its cells to the dictionary's
        // values, so VAN is accepted and BUS is not.
        create("dtt.typed", listOf(input("kind", "dtt.dict")), listOf(output("f")))
        rows("dtt.typed", listOf("VAN", "1"))
        assertEquals("MATRIX_INVALID_CELL_VALUE", rowsError("dtt.typed", listOf("BUS", "1")))
        assertEquals("DECISION_TABLE_UNKNOWN_LEVEL_TYPE", createError("dtt.x", listOf(input("a", "dtt.nope")), listOf(output("f"))))
        assertEquals("DECISION_TABLE_UNKNOWN_MATCHER", createError("dtt.x", listOf(input("a", matcher = "like")), listOf(output("f"))))
        // Input and output levels share one code space, so the same code on both sides is a
        // duplicate.
        assertEquals("DECISION_TABLE_DUPLICATE_LEVEL_CODE", createError("dtt.x", listOf(input("a")), listOf(output("a"))))
        val sort = mapOf("outputLevelCode" to "a", "orderDirection" to "ascending")
        // A sort may only name an output level, and "a" is an input here.
        assertEquals("DECISION_TABLE_SORT_UNKNOWN_LEVEL", createError("dtt.x", listOf(input("a")), listOf(output("f")), "sorts" to listOf(sort)))
        val alias = { master: String -> table("dtt.alias", listOf(input("kind")), listOf(output("f")), "alias" to true, "masterName" to master) }
        assertEquals("DECISION_TABLE_MASTER_NOT_FOUND", codeError("oblevik_create_decision_table", alias("dtt.nope")))
        assertEquals("INTERNAL_ERROR", codeError("oblevik_create_decision_table", alias("dtt.typed") - "masterName"))
        tool("oblevik_create_decision_table", alias("dtt.typed"))
        // The alias has no rows of its own and shows its master's matrix.
        assertEquals(listOf("[\"VAN\",\"1\"]"), matrix("dtt.alias").cells())
        assertEquals("MATRIX_READ_ONLY", rowsError("dtt.alias", listOf("CAR", "2")))
        // Renaming the master rewrites the alias's masterName, and the old code no longer
        // resolves.
        tool("oblevik_rename_decision_table", mapOf("oldCode" to "dtt.typed", "newCode" to "dtt.typed2"))
        assertEquals("dtt.typed2", tool("oblevik_get_decision_table", mapOf("code" to "dtt.alias"))["masterName"].asString())
        assertEquals("DECISION_TABLE_NOT_FOUND", codeError("oblevik_get_decision_table", mapOf("code" to "dtt.typed")))
        assertEquals("DECISION_TABLE_ALREADY_EXISTS", codeError("oblevik_rename_decision_table", mapOf("oldCode" to "dtt.typed2", "newCode" to "dtt.alias")))
    }

    @Test
    fun `delete is blocked by usages unless confirmed, and history keeps the changes`() {
        create("dtt.used")
        create("dtt.user", listOf(input("a")), listOf(output("f")))
        // The output cell of row 1 refers to dtt.used through "$p". This reference is what blocks
        // the delete and is reported as "row 1, f".
        rows("dtt.user", listOf("*", "\$p dtt.used"))
        // Without confirm, nothing is deleted and the usages are returned per code.
        val blocked = tool("oblevik_delete_decision_table", mapOf("codes" to listOf("dtt.used")))
        assertFalse(blocked["deleted"].asBoolean())
        assertEquals("[\"decision table matrix: dtt.user / row 1, f\"]", blocked["usages"]["dtt.used"].toString())
        assertTrue(tool("oblevik_delete_decision_table", mapOf("codes" to listOf("dtt.used"), "confirm" to true))["deleted"].asBoolean())
        assertEquals("DECISION_TABLE_NOT_FOUND", codeError("oblevik_get_decision_table", mapOf("code" to "dtt.used")))
        // History is still readable after the delete and lists CREATE and then DELETE.
        val events = tool("oblevik_get_decision_table_history", mapOf("code" to "dtt.used"))["events"]
        assertEquals(listOf("CREATE", "DELETE"), events.values().map { it["operation"].asString() })
        assertEquals("admin", events[0]["author"].asString())
        // One unknown code in the list fails the whole delete, so dtt.user is still there
        // afterwards.
        assertEquals("DECISION_TABLE_NOT_FOUND", codeError("oblevik_delete_decision_table", mapOf("codes" to listOf("dtt.user", "dtt.none"), "confirm" to true)))
        assertEquals("dtt.user", tool("oblevik_get_decision_table", mapOf("code" to "dtt.user"))["code"].asString())
    }

    @Test
    fun `usages inside tables are found for functions, flows and tables, and search finds tables and cells`() {
        // The later "source" key replaces the one from input, so level a's source becomes a
        // function reference.
        create("dtt.refs", listOf(input("a").plus("source" to "\$f dtt.fn")), listOf(output("f"), output("g")))
        rows("dtt.refs", listOf("*", "\$w dtt.flow", "\$p dtt.refs"))
        fun usages(code: String, type: SearchTargetType) = searchFacade.findUsages(FindUsagesQuery(code, null, type)).searchResult
        // The function usage is placed at input level a. The flow usage, looked up under its
        // "{FLOW}" prefixed code, is placed at row 1, output f.
        assertEquals("a", usages("dtt.fn", SearchTargetType.FUNCTION).decisionTable.single().location.additionalName)
        assertEquals("row 1, f", usages("{FLOW}dtt.flow", SearchTargetType.FLOW).decisionTableMatrix.single().location.additionalName)
        // The table's reference to itself in column g is not reported as a usage.
        assertTrue(usages("dtt.refs", SearchTargetType.DECISION_TABLE).decisionTableMatrix.isEmpty())
        val tableElements = DecisionTableElement.entries.toSet()
        // The phrase occurs only in dtt.refs's matrix cell, so that is the only matrix hit.
        val found = searchFacade.search(
            SearchQuery("dtt.flow", null, true, tableElements, DecisionTableMatrixElement.entries.toSet(), emptySet(), emptySet(), emptySet(), emptySet()),
        )
        assertEquals(listOf("dtt.refs"), found.decisionTableMatrix.map { it.location.code })
    }

    @Test
    fun `export writes a ZIP that import reads back`() {
        create("dtt.export", more = arrayOf("description" to "exported"))
        rows("dtt.export", listOf("1 - 2", "3"))
        // The export yields a file path. Deleting the table and then importing that file restores
        // its description and rows.
        val file = tool("oblevik_export_decision_tables", mapOf("codes" to listOf("dtt.export")))["filePath"].asString()
        tool("oblevik_delete_decision_table", mapOf("codes" to listOf("dtt.export"), "confirm" to true))
        val report = tool("oblevik_import_decision_tables", mapOf("filePath" to file))
        assertEquals("INFO", report["status"].asString())
        assertEquals("exported", tool("oblevik_get_decision_table", mapOf("code" to "dtt.export"))["description"].asString())
        assertEquals(listOf("[\"1 - 2\",\"3\"]"), matrix("dtt.export").cells())
        // Importing the same file again while the table exists reports the item as updated.
        assertEquals("updated", tool("oblevik_import_decision_tables", mapOf("filePath" to file))["items"][0]["message"].asString())
    }
}
