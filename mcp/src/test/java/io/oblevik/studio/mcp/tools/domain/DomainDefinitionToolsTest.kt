/*
 * Tests the domain definition tools of a profile: creating and replacing types through the update
 * tool, deleting one or all types, exporting and importing the definition, and resolving the
 * export directory below a symbolic link. Each test makes its own profile, and type() turns
 * code-to-type pairs into component maps. A component must name a type that already exists, so
 * types are defined from the leaves up to ROOT. The last test builds McpWorkspace directly instead
 * of calling a tool.
 */
package io.oblevik.studio.mcp.tools.domain

import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.mcp.McpTestSupport
import io.oblevik.studio.mcp.tools.McpWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.nio.file.Files

class DomainDefinitionToolsTest : McpTestSupport() {
    @Autowired
    private lateinit var workSessions: WorkSessionStore

    private fun profile(code: String) = code.also { tool("oblevik_create_profile", mapOf("code" to it)) }

    /**
     * Each pair gives a component code and the code of the type it holds; the component name
     * repeats its code.
     */
    private fun type(profile: String, code: String, vararg components: Pair<String, String>, attributes: List<Map<String, Any>> = emptyList()) =
        tool(
            "oblevik_update_domain_type",
            mapOf(
                "profileCode" to profile, "code" to code, "name" to code, "attributes" to attributes,
                "components" to components.map { (component, typeCode) -> mapOf("code" to component, "name" to component, "typeCode" to typeCode) },
            ),
        )

    private fun definition(profile: String) = tool("oblevik_get_domain_definition", mapOf("profileCode" to profile))["domainTypes"]

    @Test
    fun `update creates, then replaces a type, a component naming a missing type is refused`() {
        val p = profile("DD-1")
        val limit = mapOf("code" to "LIMIT", "name" to "Limit", "defaultValue" to "1000")
        // attributeOrder 0 puts RATE first although it is listed second, and its default is typed
        // FUNCTION.
        val rate = mapOf("code" to "RATE", "name" to "Rate", "defaultValue" to "calc", "defaultValueType" to "FUNCTION", "attributeOrder" to 0)
        val created = type(p, "COVERAGE", attributes = listOf(limit, rate))
        assertEquals(listOf("RATE", "LIMIT"), created["attributes"].values().map { it["code"].asString() })
        // LIMIT, given no defaultValueType, gets LITERAL.
        assertEquals("LITERAL", created["attributes"][1]["defaultValue"]["type"].asString())
        // ROOT naming PLAN, a type the profile does not have, is refused.
        assertEquals("DOMAIN_TYPE_NOT_FOUND", toolError("oblevik_update_domain_type", mapOf("profileCode" to p, "code" to "ROOT", "name" to "Root",
            "components" to listOf(mapOf("code" to "PLANS", "name" to "Plans", "typeCode" to "PLAN")))).errorCode())
        // Updating with LIMIT alone replaces the attribute list, so COVERAGE ends with one
        // attribute.
        type(p, "COVERAGE", attributes = listOf(limit))
        type(p, "ROOT", "COVERAGES" to "COVERAGE")
        // ROOT is listed first, ahead of COVERAGE.
        assertEquals(listOf("ROOT", "COVERAGE"), definition(p).values().map { it["code"].asString() })
        assertEquals("COVERAGE", definition(p)[0]["components"][0]["typeCode"].asString())
        assertEquals(1, definition(p)[1]["attributes"].size())
    }

    @Test
    fun `delete removes the type with the components holding it, delete all leaves an empty root`() {
        val p = profile("DD-2")
        type(p, "COVERAGE")
        type(p, "PLAN", "COVERAGES" to "COVERAGE")
        type(p, "ROOT", "PLANS" to "PLAN")
        val deleted = tool("oblevik_delete_domain_type", mapOf("profileCode" to p, "code" to "COVERAGE"))
        // Removed components are named as owning type, a dot, then the component code.
        assertEquals("PLAN.COVERAGES", deleted["removedComponents"][0].asString())
        assertEquals("DOMAIN_TYPE_NOT_FOUND", toolError("oblevik_delete_domain_type", mapOf("profileCode" to p, "code" to "COVERAGE")).errorCode())
        // ROOT cannot be deleted by code.
        assertEquals("DOMAIN_ROOT_TYPE_NOT_DELETABLE", toolError("oblevik_delete_domain_type", mapOf("profileCode" to p, "code" to "ROOT")).errorCode())
        // Delete all reports PLAN, the only other type left, and keeps ROOT with no components.
        assertEquals("PLAN", tool("oblevik_delete_all_domain_types", mapOf("profileCode" to p))["deletedTypes"][0].asString())
        assertEquals(1, definition(p).size())
        assertEquals(0, definition(p)[0]["components"].size())
    }

    @Test
    fun `import reads the export back, removeUnused drops the types the file does not hold`() {
        val p = profile("DD-3")
        type(p, "COVERAGE", attributes = listOf(mapOf("code" to "LIMIT", "name" to "Limit", "defaultValue" to "1000")))
        type(p, "ROOT", "COVERAGES" to "COVERAGE")
        // Kept to compare with the definition after the removeUnused import.
        val exported = definition(p)
        val file = tool("oblevik_export_domain_definition", mapOf("profileCode" to p))["filePath"].asString()
        tool("oblevik_delete_all_domain_types", mapOf("profileCode" to p))
        // EXTRA is added after the export, so the file does not hold it.
        type(p, "EXTRA")
        // Import is refused while the user has an open session: close one other tests may have left.
        workSessions.openSession()?.let { workSessions.publish(it) }
        tool("oblevik_import_domain_definition", mapOf("profileCode" to p, "filePath" to file))
        // Without removeUnused the import brings back ROOT and COVERAGE and keeps EXTRA.
        assertEquals(listOf("ROOT", "COVERAGE", "EXTRA"), definition(p).values().map { it["code"].asString() })
        tool("oblevik_import_domain_definition", mapOf("profileCode" to p, "filePath" to file, "removeUnused" to true))
        // With removeUnused, EXTRA is dropped and the definition equals the one exported.
        assertEquals(exported, definition(p))
    }

    @Test
    fun `an export directory created at startup below a symlink takes the export and reads it back`() {
        // toRealPath resolves the temp directory, so the final comparison is against a path with
        // no links in it.
        val real = Files.createTempDirectory("mcp-real").toRealPath()
        val link = Files.createSymbolicLink(real.resolveSibling("${real.fileName}-link"), real)
        // exp lies below the link and does not exist before the workspace is built.
        val workspace = McpWorkspace(link.resolve("exp").toString(), emptyList())
        val file = workspace.resolveForWrite(null, "definition.json")
        Files.writeString(file, "{}")
        // Reading the written file back resolves through the link to exp in the real directory.
        assertEquals(real.resolve("exp/definition.json"), workspace.resolveForRead(file))
    }
}
