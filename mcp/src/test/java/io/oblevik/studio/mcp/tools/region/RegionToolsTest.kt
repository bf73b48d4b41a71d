/*
 * Tests the region tools by binding the root domain element / of profile REGTEST to region EU. A
 * delete test removes REGTEST, and no test relies on another having run first. So every test first
 * calls profile(), which creates REGTEST only when list_profiles does not show it. detach() both
 * clears the bindings and returns how many it removed, and the tests use that count to see what is
 * bound.
 */
package io.oblevik.studio.mcp.tools.region

import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** Profile REGTEST has region EU with versions V1 and V2 (set in [McpTestSupport]); its root element `/` always exists. */
class RegionToolsTest : McpTestSupport() {
    @Autowired
    private lateinit var workSessions: WorkSessionStore

    /**
     * Binds / to both versions of EU; the tests vary single entries by adding pairs with map plus.
     */
    private val bind = mapOf("profileCode" to "REGTEST", "type" to "DOMAIN", "codes" to listOf("/"), "regionCode" to "EU", "versions" to listOf("V1", "V2"))

    private fun profile() {
        if (tool("oblevik_list_profiles").none { it["code"].asString() == "REGTEST" }) tool("oblevik_create_profile", mapOf("code" to "REGTEST"))
    }

    private fun detach() = tool("oblevik_detach_from_region", mapOf("profileCode" to "REGTEST", "type" to "DOMAIN", "codes" to listOf("/")))["removedBindings"].asInt()

    @Test
    fun `list shows the profile's regions with their versions`() {
        profile()
        val region = tool("oblevik_list_regions", mapOf("profileCode" to "REGTEST")).single()
        assertEquals("EU", region["code"].asString())
        assertEquals(listOf("V1", "V2"), region["versions"].values().map { it.asString() })
    }

    @Test
    fun `attach binds to each version once, detach removes every binding, unknown region, version or element refused`() {
        profile()
        // Clears any bindings an earlier test left, so the counts below are exact.
        detach()
        assertEquals("/", tool("oblevik_attach_to_region", bind)["codes"][0].asString())
        // Attaching again to V1 adds no binding, since the later detach still removes only 2.
        tool("oblevik_attach_to_region", bind + ("versions" to listOf("V1")))
        assertEquals("REGION_NOT_FOUND", toolError("oblevik_attach_to_region", bind + ("regionCode" to "US")).errorCode())
        assertEquals("REGION_VERSION_NOT_FOUND", toolError("oblevik_attach_to_region", bind + ("versions" to listOf("V3"))).errorCode())
        assertEquals("ELEMENT_NOT_FOUND", toolError("oblevik_attach_to_region", bind + ("codes" to listOf("/PLANS[NONE]/"))).errorCode())
        // Two bindings, one per version; the second detach finds none.
        assertEquals(2, detach())
        assertEquals(0, detach())
    }

    @Test
    fun `deleting the profile removes its bindings`() {
        profile()
        tool("oblevik_attach_to_region", bind)
        // Delete is refused while the user has an open session: close one other tests may have left.
        workSessions.openSession()?.let { workSessions.publish(it) }
        tool("oblevik_delete_profile", mapOf("code" to "REGTEST", "confirm" to true))
        // The recreated profile starts with no bindings, so the delete removed them.
        profile()
        assertEquals(0, detach())
    }
}
