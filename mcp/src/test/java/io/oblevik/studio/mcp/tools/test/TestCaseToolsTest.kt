/*
 * Tests the test-case tools, which create, read, update, delete, run, export and import cases. A
 * case evaluates decision tables, functions, flows and domain attributes against named arguments.
 * Under the PER_CLASS lifecycle, elements() runs once before all tests. It creates table tct.rate,
 * functions in Groovy, Rhino and Python, function tct.band, flows tct.flow and tct.loop, and
 * profile TCT. In TCT, element /COVERS[BI]/ has attribute RATE holding tct.rate[rate]. Each test
 * then creates its own case by name and checks the per-element results and outputs of a run.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import tools.jackson.databind.JsonNode

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TestCaseToolsTest : McpTestSupport() {
    private fun element(code: String, type: String, expected: String? = null) = mapOf("code" to code, "type" to type, "expectedResult" to expected)

    private fun arg(code: String, type: String, value: String) = mapOf("code" to code, "type" to type, "value" to value)

    /**
     * Default arguments are age 30, region PL and bonus 12, which set the expected values in the
     * run test.
     */
    private val args = listOf(arg("age", "integer", "30"), arg("region", "string", "PL"), arg("bonus", "number", "12"))

    /**
     * Extra pairs such as columnDelimiter are spread into the request after the fixed keys, so
     * they can override them.
     */
    private fun create(name: String, elements: List<Any>, arguments: List<Any> = args, vararg more: Pair<String, Any>) =
        tool("oblevik_create_test", mapOf("name" to name, "elements" to elements, "arguments" to arguments, *more))

    private fun run(name: String, vararg more: Pair<String, Any>) = tool("oblevik_run_test", mapOf("name" to name, *more))

    /**
     * This helper and the one below read each element's result or output as text, in the case's
     * element order.
     */
    private fun JsonNode.results() = this["elements"].values().map { it["result"].asString() }

    private fun JsonNode.outputs() = this["elements"].values().map { it["output"].asString() }

    private fun function(code: String, type: String, body: String) = tool(
        "oblevik_create_function",
        mapOf("code" to code, "type" to type, "body" to body, "arguments" to listOf(mapOf("code" to "age", "type" to "INTEGER"))),
    )

    private fun level(code: String, type: String, matcher: String?) = mapOf("code" to code, "name" to code, "source" to code, "type" to type, "matcher" to matcher)

    /**
     * defaultNextNode is the next step when the node's link is not followed; n4 passes null as the
     * last node.
     */
    private fun node(id: String, next: String?, action: Pair<String, Any>) =
        mapOf("id" to id, "position" to mapOf("x" to 0, "y" to 0), "defaultNextNode" to next, action)

    /**
     * Returned as a Pair so it can be spread as the node's last map entry.
     */
    private fun action(type: String, value: String, output: String, vararg arguments: Map<String, String>) =
        "action" to mapOf("type" to type, "value" to value, "outputVariable" to output, "arguments" to arguments.toList())

    /**
     * The right side is always a literal VALUE. join is set on the first of two conditions, OR in
     * tct.flow, to combine it with the one that follows.
     */
    private fun condition(left: Pair<String, String>, operator: String, right: String, type: String, join: String? = null) = mapOf(
        "leftInputType" to left.first, "leftInputValue" to left.second, "operator" to operator,
        "rightInputType" to "VALUE", "rightInputValue" to right, "type" to type, "joinConditionOperator" to join,
    )

    private fun variable(name: String, type: String, value: String? = null, returned: Boolean = false) =
        mapOf("name" to name, "type" to type, "value" to value, "returned" to returned)

    /**
     * Flow tct.flow: rate from tct.rate; when rate > 0.06 or age >= 65 band is set to "high" by tct.band;
     * then total from tct.groovy. It returns band and total. Flow tct.loop links to itself.
     */
    private fun flows() {
        // With age 30 the table gives rate 0.05, and neither 0.05 > 0.06 nor 30 >= 65 holds. So n2
        // goes on to n4, band stays low, and total is 30 + 12 = 42, which gives low|42. With age
        // 70, the rate is 0.07, so n3 sets band to high and the total is 82.
        val nodes = listOf(
            node("n1", "n2", action("DECISION_TABLE", "tct.rate[rate]", "rate")),
            node("n2", "n4", "link" to mapOf("target" to "n3", "condition" to listOf(
                condition("VARIABLE" to "rate", "GREATER", "0.06", "NUMBER", "OR"),
                condition("ARGUMENT" to "age", ">=", "65", "INTEGER"),
            ))),
            node("n3", "n4", action("FUNCTION", "tct.band", "band", mapOf("name" to "label", "inputType" to "VALUE", "inputValue" to "high"))),
            node("n4", null, action("FUNCTION", "tct.groovy", "total")),
        )
        // band starts as low; band and total are the returned variables, and the output joins them
        // in that order.
        val variables = listOf(variable("rate", "number"), variable("band", "string", "low", true), variable("total", "integer", returned = true))
        val body = mapOf("startNodeId" to "n1", "arguments" to listOf(mapOf("name" to "age", "type" to "integer")), "variables" to variables, "nodes" to nodes)
        tool("oblevik_create_flow", mapOf("code" to "tct.flow", "body" to body))
        // The node's only link points back at itself and it has no default next node, so the flow
        // never ends on its own.
        val loopNode = node("n1", null, "link" to mapOf("target" to "n1"))
        val loop = mapOf("startNodeId" to "n1", "variables" to listOf(variable("v", "string", returned = true)), "nodes" to listOf(loopNode))
        tool("oblevik_create_flow", mapOf("code" to "tct.loop", "body" to loop))
    }

    /** Table tct.rate (age between, region in → rate, currency), functions in three languages, the flows, a domain attribute naming the table. */
    @BeforeAll
    fun elements() {
        tool(
            "oblevik_create_decision_table",
            mapOf(
                "code" to "tct.rate",
                "inputs" to listOf(level("age", "integer", "between/ii"), level("region", "string", "in")),
                "outputs" to listOf(mapOf("code" to "rate", "name" to "rate", "type" to "number"), mapOf("code" to "currency", "name" to "currency")),
            ),
        )
        tool("oblevik_open_decision_table", mapOf("code" to "tct.rate"))
        // Row one covers age 18 to 30 in PL or DE and gives 0.05 PLN; row two covers age 31 to 99
        // with region * and gives 0.07 EUR.
        val rows = listOf(listOf("18 - 30", "PL, DE", "0.05", "PLN"), listOf("31 - 99", "*", "0.07", "EUR"))
        tool("oblevik_update_decision_table_matrix", mapOf("code" to "tct.rate", "entries" to rows.map { mapOf("action" to "CREATE", "values" to it) }))
        // Groovy adds the age argument and ctx.bonus: 30 + 12 = 42 with the default arguments, so
        // the expected 41 fails.
        function("tct.groovy", "GROOVY", "return age + ctx.bonus")
        // Rhino doubles age and appends the region: 30 * 2 = 60, giving 60:PL.
        function("tct.rhino", "RHINO", "var twice = age * 2;\nreturn twice + ':' + ctx.get('region');")
        tool("oblevik_create_function", mapOf("code" to "tct.band", "body" to "return label", "arguments" to listOf(mapOf("code" to "label", "type" to "STRING"))))
        flows()
        // Python returns adult PL, since 30 > 18 and the region is PL.
        function("tct.python", "PYTHON", "if age > 18:\n    return 'adult %s' % ctx['region']\nreturn 'minor'")
        tool("oblevik_create_profile", mapOf("code" to "TCT"))
        val rate = mapOf("code" to "RATE", "name" to "Rate")
        tool("oblevik_update_domain_type", mapOf("profileCode" to "TCT", "code" to "COVER", "name" to "Cover", "attributes" to listOf(rate)))
        val covers = mapOf("code" to "COVERS", "name" to "Covers", "typeCode" to "COVER", "inTree" to true)
        tool("oblevik_update_domain_type", mapOf("profileCode" to "TCT", "code" to "ROOT", "name" to "Root", "components" to listOf(covers)))
        tool("oblevik_create_domain_element", mapOf("profileCode" to "TCT", "collectionPath" to "/COVERS", "code" to "BI", "name" to "BI"))
        // RATE holds tct.rate[rate] as a PARAMETER value, and a run of the element yields the
        // table's rate.
        val set = mapOf("profileCode" to "TCT", "path" to "/COVERS[BI]/", "attributeCode" to "RATE", "value" to "tct.rate[rate]", "valueType" to "PARAMETER")
        tool("oblevik_set_domain_attribute", set)
    }

    @Test
    fun `create stores the case with its defaults and get, list, update and delete work on it by name`() {
        // Only codes are given; the reply fills in type DECISION_TABLE, an empty expected result,
        // argument type string and delimiter VERTICAL_BAR.
        val created = create("tct crud", listOf(mapOf("code" to "tct.rate")), listOf(mapOf("code" to "age")))
        assertEquals("DECISION_TABLE", created["elements"][0]["type"].asString())
        assertEquals("", created["elements"][0]["expectedResult"].asString())
        assertEquals("string", created["arguments"][0]["type"].asString())
        assertEquals("VERTICAL_BAR", created["columnDelimiter"].asString())
        val got = tool("oblevik_get_test", mapOf("name" to "tct crud"))
        // Sending back exactly what get returned leaves the elements unchanged.
        val sentBack = tool("oblevik_update_test", mapOf("name" to "tct crud", "elements" to got["elements"], "arguments" to got["arguments"]))
        assertEquals(got["elements"], sentBack["elements"])
        assertTrue(tool("oblevik_list_tests").values().any { it["name"].asString() == "tct crud" && it["lastModifiedBy"].asString().isNotEmpty() })
        // This update sends no arguments, so the stored ones are cleared, as the empty array below
        // shows.
        val update = mapOf("name" to "tct crud", "elements" to listOf(element("tct.groovy", "FUNCTION", "1")), "columnDelimiter" to "COMMA")
        val updated = tool("oblevik_update_test", update)
        assertEquals(listOf("tct.groovy"), updated["elements"].values().map { it["code"].asString() })
        assertTrue(updated["arguments"].isEmpty)
        assertEquals("COMMA", tool("oblevik_get_test", mapOf("name" to "tct crud"))["columnDelimiter"].asString())
        assertEquals(listOf("tct crud"), tool("oblevik_delete_test", mapOf("name" to "tct crud"))["codes"].values().map { it.asString() })
        // After the delete, every tool that looks a case up by name reports TEST_CASE_NOT_FOUND.
        listOf("oblevik_get_test", "oblevik_delete_test", "oblevik_run_test", "oblevik_export_tests").forEach {
            assertEquals("TEST_CASE_NOT_FOUND", toolError(it, mapOf("name" to "tct crud")).errorCode())
        }
        assertEquals("TEST_CASE_NOT_FOUND", toolError("oblevik_update_test", update).errorCode())
    }

    @Test
    fun `create refuses a taken name and an unknown argument type`() {
        create("tct dup", emptyList<Any>())
        assertEquals("TEST_CASE_ALREADY_EXISTS", toolError("oblevik_create_test", mapOf("name" to "tct dup", "elements" to emptyList<Any>())).errorCode())
        val badType = mapOf("name" to "tct type", "elements" to emptyList<Any>(), "arguments" to listOf(arg("a", "money", "1")))
        // money is not an accepted argument type, so the request fails with MUST_BE_ONE_OF.
        assertEquals("MUST_BE_ONE_OF", toolError("oblevik_create_test", badType).errorCode())
    }

    @Test
    fun `run evaluates each element, compares it and reports every outcome`() {
        create(
            "tct run",
            listOf(
                element("tct.rate", "DECISION_TABLE", "0.050 | PLN"),
                element("tct.groovy", "FUNCTION", "41"),
                element("tct.flow", "FLOW"),
                element("TCT:/COVERS[BI]/:RATE", "DOMAIN", "0.05"),
                element("tct.rhino", "FUNCTION", "60:PL"),
                element("tct.python", "FUNCTION", "adult PL"),
                element("tct.none", "FUNCTION", "1"),
            ),
        )
        // profiler and repeat count 3 are set; the repeat section reports 3 iterations and each
        // element gets a numeric durationMs.
        val result = run("tct run", "profileCode" to "TCT", "profiler" to true, "repeat" to mapOf("count" to 3))
        // Output 0.05|PLN passes against the expected 0.050 | PLN, so the comparison tolerates
        // spacing and trailing zeros. 42 against 41 fails. The flow has no expectation, and the
        // unknown function is an error.
        assertEquals(listOf("PASSED", "FAILED", "NO_EXPECTED", "PASSED", "PASSED", "PASSED", "ERROR"), result.results())
        assertEquals(listOf("0.05|PLN", "42", "low|42", "0.05", "60:PL", "adult PL"), result.outputs().take(6))
        assertEquals("FUNCTION 'tct.none' not found.", result["elements"][6]["errorMessage"].asString())
        // One ERROR element makes the whole run ERROR, even with a FAILED element present.
        assertEquals("ERROR", result["status"].asString())
        assertEquals(3, result["repeat"]["iterations"].asInt())
        assertTrue(result["elements"][0]["durationMs"].isNumber)
    }

    @Test
    fun `a flow follows its link when the joined conditions hold, and a flow that loops stops with an error`() {
        // With age 70, row two gives 0.07 > 0.06, so band becomes high and total is 70 + 12 = 82.
        // The domain element omits the TCT: prefix and uses the run's profileCode.
        val elements = listOf(element("tct.flow", "FLOW", "high|82"), element("tct.loop", "FLOW", "x"), element("/COVERS[BI]/:RATE", "DOMAIN", "0.07"))
        create("tct flow", elements, listOf(arg("age", "integer", "70"), arg("bonus", "integer", "12")))
        val result = run("tct flow", "profileCode" to "TCT")
        assertEquals(listOf("PASSED", "ERROR", "PASSED"), result.results())
        // tct.loop is cut off after 1,000 steps and reported as an error instead of running
        // forever.
        assertEquals("Flow 'tct.loop' stopped after 1,000 steps: its links loop.", result["elements"][1]["errorMessage"].asString())
    }

    @Test
    fun `run fails on an argument that does not convert to its type`() {
        // thirty does not convert to integer, so the whole run is refused instead of reporting
        // per-element results.
        create("tct conv", listOf(element("tct.rate", "DECISION_TABLE")), listOf(arg("age", "integer", "thirty")))
        assertEquals("TEST_VALUE_NOT_CONVERTIBLE", toolError("oblevik_run_test", mapOf("name" to "tct conv")).errorCode())
    }

    @Test
    fun `export writes an XLSX that import reads back into the same case`() {
        val original = create(
            "tct/xlsx", listOf(element("tct.rate", "DECISION_TABLE", "0.05|PLN"), element("tct.groovy", "FUNCTION")),
            listOf(arg("age", "integer", "30"), arg("note", "string", "") + ("description" to "free text")), "columnDelimiter" to "COMMA",
        )
        val file = tool("oblevik_export_tests", mapOf("name" to "tct/xlsx"))
        // The slash in the case name becomes an underscore in the file name.
        assertEquals("tct_xlsx.xlsx", file["fileName"].asString())
        // Importing while a case of that name exists is refused.
        assertEquals("TEST_CASE_ALREADY_EXISTS", toolError("oblevik_import_tests", mapOf("filePath" to file["filePath"].asString())).errorCode())
        tool("oblevik_delete_test", mapOf("name" to "tct/xlsx"))
        val imported = tool("oblevik_import_tests", mapOf("filePath" to file["filePath"].asString()))
        // The imported case equals the create reply in name, elements, arguments and delimiter.
        listOf("name", "elements", "arguments", "columnDelimiter").forEach { assertEquals(original[it], imported[it]) }
    }
}
