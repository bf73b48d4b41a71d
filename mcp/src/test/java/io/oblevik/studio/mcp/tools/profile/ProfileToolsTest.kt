/*
 * Checks the profile tools. Creating a profile also creates a ROOT domain type and a root context
 * type. Codes must be upper case and unique, and an update replaces the description and the
 * default tag. A delete first asks for confirmation and then removes the profile's domain and
 * context types. Assign and detach refuse codes that name no element. Results are read back
 * through list and definition tools. The injected WorkSessionStore is used only to publish any
 * open session, because a delete is refused while one is open.
 */
package io.oblevik.studio.mcp.tools.profile

import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class ProfileToolsTest : McpTestSupport() {
    @Autowired
    private lateinit var workSessions: WorkSessionStore

    /**
     * Reads the profile's domain types, and the helper below its context types, as JSON arrays, so
     * the tests can count and inspect them.
     */
    private fun domainTypes(profile: String) = tool("oblevik_get_domain_definition", mapOf("profileCode" to profile))["domainTypes"]

    private fun contextTypes(profile: String) = tool("oblevik_list_context_types", mapOf("profileCode" to profile))

    @Test
    fun `create gives the profile its root types, a lower-case or taken code is refused`() {
        val created = tool("oblevik_create_profile", mapOf("code" to "PT-A", "defaultTag" to mapOf("value" to "demo", "useToFilterFlows" to true)))
        assertTrue(created["defaultTag"]["useToFilterFlows"].asBoolean())
        assertEquals("ROOT", domainTypes("PT-A")[0]["code"].asString())
        assertTrue(contextTypes("PT-A")[0]["root"].asBoolean())
        // A lower-case code is refused as invalid, even though PT-A with the same letters already
        // exists.
        assertEquals("PROFILE_CODE_INVALID", toolError("oblevik_create_profile", mapOf("code" to "pt-a")).errorCode())
        assertEquals("PROFILE_ALREADY_EXISTS", toolError("oblevik_create_profile", mapOf("code" to "PT-A")).errorCode())
    }

    @Test
    fun `update replaces description and default tag, as list shows`() {
        tool("oblevik_create_profile", mapOf("code" to "PT-B", "description" to "old", "defaultTag" to mapOf("value" to "demo")))
        // The update sends no defaultTag, so the stored one is cleared rather than kept.
        assertTrue(tool("oblevik_update_profile", mapOf("code" to "PT-B", "description" to "new"))["defaultTag"].isNull)
        val listed = tool("oblevik_list_profiles").single { it["code"].asString() == "PT-B" }
        assertEquals("new", listed["description"].asString())
        assertEquals("PROFILE_NOT_FOUND", toolError("oblevik_update_profile", mapOf("code" to "PT-NONE")).errorCode())
    }

    @Test
    fun `delete asks first, then removes the profile with its domain and context types`() {
        tool("oblevik_create_profile", mapOf("code" to "PT-C"))
        tool("oblevik_update_domain_type", mapOf("profileCode" to "PT-C", "code" to "EXTRA", "name" to "Extra"))
        tool("oblevik_create_context_type", mapOf("profileCode" to "PT-C", "name" to "Extra"))
        assertTrue(tool("oblevik_delete_profile", mapOf("code" to "PT-C"))["confirmationRequired"].asBoolean())
        // Without confirm nothing is removed: both ROOT and EXTRA are still there.
        assertEquals(2, domainTypes("PT-C").size())
        // Delete is refused while the user has an open session: close one other tests may have left.
        workSessions.openSession()?.let { workSessions.publish(it) }
        val deleted = tool("oblevik_delete_profile", mapOf("code" to "PT-C", "confirm" to true))
        // Two of each kind: the root types plus the ones added above.
        assertEquals(2, deleted["deletedDomainTypes"].asInt())
        assertEquals(2, deleted["deletedContextTypes"].asInt())
        assertEquals("PROFILE_NOT_FOUND", toolError("oblevik_list_context_types", mapOf("profileCode" to "PT-C")).errorCode())
        tool("oblevik_create_profile", mapOf("code" to "PT-C"))
        // A profile recreated under the same code starts with only its root types, so nothing of
        // the deleted profile carries over.
        assertEquals(1, domainTypes("PT-C").size())
        assertEquals(1, contextTypes("PT-C").size())
    }

    @Test
    fun `assign and detach refuse an unknown element`() {
        tool("oblevik_create_profile", mapOf("code" to "PT-D"))
        val assign = mapOf("type" to "FLOW", "codes" to listOf("pt.none"), "newProfileCode" to "PT-D")
        assertEquals("ELEMENT_NOT_FOUND", toolError("oblevik_assign_to_profile", assign).errorCode())
        val detach = mapOf("type" to "FUNCTION", "codes" to listOf("pt.none"), "currentProfileCode" to "PT-D")
        assertEquals("ELEMENT_NOT_FOUND", toolError("oblevik_detach_from_profile", detach).errorCode())
    }
}
