/*
 * Tests snapshot export and import through the tools, reading each exported zip back as a map from
 * entry name to bytes. The export tests build functions, flows and profiles and check which entry
 * names the scope, name prefix, tag and session filters keep. Import runs as a job: import()
 * submits it and then polls the job every 50 ms, up to 100 times, until it is DONE or FAILED.
 * Changes stay in the open work session until publish() publishes it. That state decides what
 * onlyFromActiveSession exports and what an import leaves open.
 */
package io.oblevik.studio.mcp.tools.snapshot

import io.oblevik.studio.app.common.ZipEntries
import io.oblevik.studio.app.tag.TagStore
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode
import java.nio.file.Files
import java.nio.file.Paths

class SnapshotToolsTest : McpTestSupport() {
    @Autowired
    private lateinit var workSessions: WorkSessionStore

    @Autowired
    private lateinit var tags: TagStore

    /**
     * All files live under target/mcp-workspace and are handed to the tools as absolute paths.
     */
    private fun path(name: String) = Paths.get("target/mcp-workspace/$name").toAbsolutePath()

    /** Exports with [args] to [name]; returns the entries of the written file. */
    private fun export(name: String, args: Map<String, Any?>): Map<String, ByteArray> {
        tool("oblevik_export_snapshot", mapOf("outputPath" to path(name).toString()) + args)
        // The zip is read from disk after the tool has written it, and its entries are keyed by
        // name.
        return ZipEntries.read(Files.readAllBytes(path(name)), name)
    }

    /** Submits the import of [name] and polls its job until it ends. */
    private fun import(name: String, vararg args: Pair<String, Any?>): JsonNode {
        val submitted = tool("oblevik_import_snapshot", mapOf("filePath" to path(name).toString(), *args))
        val jobArgs = mapOf("jobId" to submitted["jobId"].asInt())
        // There are 100 polls with a 50 ms pause each, so the job has at least 5 s of waiting
        // before error ends the test.
        repeat(100) {
            val job = tool("oblevik_get_snapshot_import_job", jobArgs)
            if (job["status"].asString() in setOf("DONE", "FAILED")) return job
            Thread.sleep(50)
        }
        error("import job did not end")
    }

    /**
     * Publishes the open session, if there is one; when none is open, the null check makes this do
     * nothing.
     */
    private fun publish() = workSessions.openSession()?.let { workSessions.publish(it) }

    /**
     * A null profile creates a function outside any profile, which the export files under
     * functions/none.
     */
    private fun function(code: String, profile: String?, vararg tags: String) =
        tool("oblevik_create_function", mapOf("code" to code, "body" to "return 1", "profileCode" to profile, "tags" to tags.toList()))

    private fun flow(code: String, profile: String) = tool(
        "oblevik_create_flow",
        mapOf(
            "code" to code, "profileCode" to profile,
            "body" to mapOf(
                "startNodeId" to "n1",
                "variables" to listOf(mapOf("name" to "res", "type" to "object", "returned" to true)),
                "nodes" to listOf(mapOf("id" to "n1", "position" to mapOf("x" to 0, "y" to 0), "action" to mapOf("type" to "FUNCTION", "value" to "sns.fn", "outputVariable" to "res"))),
            ),
        ),
    )

    @Test
    fun `export keeps the elements the scope, name prefix, tags and active session select`() {
        tags.add(listOf("demo", "motor"))
        tool("oblevik_create_profile", mapOf("code" to "SNF"))
        function("snf.a.one", "SNF", "demo")
        function("snf.a.two", "SNF")
        function("snf.b.one", "SNF", "motor")
        function("snf.none", null)
        flow("snf.flow", "SNF")
        // After this publish, only later changes count as work of the active session.
        publish()
        // Only snf.a.two changes after the publish, so it alone is in the active session.
        tool("oblevik_update_function", mapOf("code" to "snf.a.two", "profileCode" to "SNF", "body" to "return 2"))
        // Domains and tags are switched off and snapshot.json is subtracted, so only function
        // entries remain to compare.
        fun functions(profiles: List<String>, config: Map<String, Any?>) =
            export("f.zip", mapOf("profileCodes" to profiles, "domains" to false, "tags" to false, "functions" to config)).keys - "snapshot.json"
        fun prefixes(type: String) = mapOf("nameFilter" to mapOf("type" to type, "values" to listOf("snf.a.")))
        // INCLUDE keeps the two snf.a. functions. EXCLUDE leaves snf.b.one, since snf.none is
        // outside SNF. The motor tag keeps snf.b.one, and the session filter keeps snf.a.two.
        assertEquals(setOf("functions/SNF/snf.a.one.json", "functions/SNF/snf.a.two.json"), functions(listOf("SNF"), prefixes("INCLUDE_BEGINS_WITH")))
        assertEquals(setOf("functions/SNF/snf.b.one.json"), functions(listOf("SNF"), prefixes("EXCLUDE_BEGINS_WITH")))
        assertEquals(setOf("functions/SNF/snf.b.one.json"), functions(listOf("SNF"), mapOf("filterByTags" to listOf("motor"))))
        assertEquals(setOf("functions/SNF/snf.a.two.json"), functions(listOf("SNF"), mapOf("onlyFromActiveSession" to true)))
        // Scope all reaches the function with no profile, which is filed under none.
        val all = functions(listOf("all"), mapOf("nameFilter" to mapOf("type" to "INCLUDE_BEGINS_WITH", "values" to listOf("snf.n"))))
        assertEquals(setOf("functions/none/snf.none.json"), all)
        // With only a flows config, the zip holds the flow, snapshot.json and tags.json. Giving
        // only profileCodes instead yields SNF's domain definition and domain configuration.
        val flows = export("f.zip", mapOf("flows" to mapOf("nameFilter" to mapOf("type" to "INCLUDE_BEGINS_WITH", "values" to listOf("snf.fl")))))
        assertEquals(setOf("snapshot.json", "tags.json", "flows/SNF/snf.flow.json"), flows.keys)
        val domains = export("f.zip", mapOf("profileCodes" to listOf("SNF")))
        assertEquals(setOf("snapshot.json", "tags.json", "domain-definition/SNF.json", "domain-configuration/SNF.json"), domains.keys)
        assertEquals("PROFILE_NOT_FOUND", toolError("oblevik_export_snapshot", mapOf("outputPath" to path("f.zip").toString(), "profileCodes" to listOf("SNNONE"))).errorCode())
    }

    @Test
    fun `a file that is no snapshot fails its job, and an unknown job id is an error`() {
        Files.write(path("bad.zip"), "not a zip".toByteArray())
        val job = import("bad.zip")
        assertEquals("FAILED", job["status"].asString())
        // The message names the failed file, and no import history id is set.
        assertEquals("File 'bad.zip' is not a valid import file.", job["errorMessage"].asString())
        assertNull(job["importHistoryId"].asString(null))
        assertEquals("SNAPSHOT_IMPORT_JOB_NOT_FOUND", toolError("oblevik_get_snapshot_import_job", mapOf("jobId" to 99999)).errorCode())
    }

    @Test
    fun `an exported profile with all its elements comes back through the import, into the work session`() {
        // Builds one profile with every kind of element. It has a context type Car, a COVER type
        // with attribute LIMIT, and ROOT holding a COVERS collection of COVER with element BI. It
        // also gets a function, a one-row decision table, a flow calling sns.fn, and a test over
        // the table.
        tool("oblevik_create_profile", mapOf("code" to "SNS", "description" to "snapshot"))
        tool("oblevik_create_context_type", mapOf("profileCode" to "SNS", "name" to "Car", "attributes" to listOf(mapOf("name" to "age", "type" to "integer", "multiValue" to false))))
        tool("oblevik_update_domain_type", mapOf("profileCode" to "SNS", "code" to "COVER", "name" to "Cover", "attributes" to listOf(mapOf("code" to "LIMIT", "name" to "Limit"))))
        tool("oblevik_update_domain_type", mapOf("profileCode" to "SNS", "code" to "ROOT", "name" to "Root", "components" to listOf(mapOf("code" to "COVERS", "name" to "Covers", "typeCode" to "COVER", "inTree" to true))))
        tool("oblevik_create_domain_element", mapOf("profileCode" to "SNS", "collectionPath" to "/COVERS", "code" to "BI", "name" to "BI"))
        function("sns.fn", "SNS")
        val level = mapOf("code" to "age", "name" to "age", "source" to "car.age", "type" to "integer")
        tool("oblevik_create_decision_table", mapOf("code" to "sns.dt", "profileCode" to "SNS", "inputs" to listOf(level), "outputs" to listOf(mapOf("code" to "f", "name" to "f", "type" to "string"))))
        tool("oblevik_update_decision_table_matrix", mapOf("code" to "sns.dt", "profileCode" to "SNS", "entries" to listOf(mapOf("action" to "CREATE", "values" to listOf("1", "x")))))
        flow("sns.flow", "SNS")
        val element = mapOf("code" to "sns.dt", "type" to "DECISION_TABLE", "expectedResult" to "x")
        tool("oblevik_create_test", mapOf("name" to "sns.test", "elements" to listOf(element), "arguments" to listOf(mapOf("code" to "age", "type" to "integer", "value" to "1"))))
        // Publishing here means the open session after the import holds only what the import
        // changed.
        publish()
        val all = emptyMap<String, Any>()
        // An empty config exports every element of that kind; tests carry no profile folder in
        // their entry names, so they are narrowed by the sns. prefix instead.
        val tests = mapOf("nameFilter" to mapOf("type" to "INCLUDE_BEGINS_WITH", "values" to listOf("sns.")))
        val everything = mapOf(
            "profileCodes" to listOf("SNS"), "profile" to mapOf("withContext" to true), "functions" to all, "decisionTables" to all, "flows" to all, "tests" to tests,
        )
        val before = export("s.zip", everything)
        assertTrue("tests/sns.test.json" in before.keys)
        // Both the profile and the test are removed, so the import has to recreate everything.
        tool("oblevik_delete_profile", mapOf("code" to "SNS", "confirm" to true))
        tool("oblevik_delete_test", mapOf("name" to "sns.test"))

        val job = import("s.zip")
        // The job's JSON is the failure message, so a failed import shows its error.
        assertEquals("DONE", job["status"].asString(), job.toString())
        // Without autoPublish, the imported elements land in the open work session; the flow is
        // keyed with its {FLOW} prefix and the domain element by its path.
        val changed = workSessions.openSession()!!.entries.map { it.key.code }
        assertTrue(changed.containsAll(listOf("sns.fn", "sns.dt", "{FLOW}sns.flow", "/COVERS[BI]/")), changed.toString())
        val after = export("s2.zip", everything)
        // Re-exporting must give the same entry names and, once the change stamps are dropped, the
        // same content per entry.
        assertEquals(before.keys, after.keys)
        before.forEach { (name, content) -> assertEquals(withoutStamps(content), withoutStamps(after.getValue(name)), name) }

        // With autoPublish the import publishes its own changes and leaves no session open.
        assertEquals("DONE", import("s.zip", "autoPublish" to true)["status"].asString())
        assertNull(workSessions.openSession())
    }

    /** An entry without the stamps of its last change. */
    private fun withoutStamps(content: ByteArray): JsonNode =
        mapper.readTree(content).also { if (it is ObjectNode) it.remove(listOf("lastUpdate", "lastUpdateBy", "version", "author")) }
}
