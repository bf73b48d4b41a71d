/*
 * Drives the work-session tools through the shared tool helper. Each test creates, updates,
 * renames or deletes functions, then lists, publishes or rejects the open session and checks what
 * remains. Publish and reject work in two steps: a call without confirmed only asks, and the
 * confirmed call, sent through confirmed, returns one status per result. openChanges keeps only
 * codes starting with wst., so elements made elsewhere in the same store do not disturb its map,
 * and its single() expects exactly one open session.
 */
package io.oblevik.studio.mcp.tools

import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkSessionToolsTest : McpTestSupport() {

    private fun create(code: String, body: String) = tool("oblevik_create_function", mapOf("code" to code, "body" to body))

    private fun update(code: String, body: String) = tool("oblevik_update_function", mapOf("code" to code, "body" to body))

    /**
     * Wraps the single code in the codes list and passes confirm, so the deletion runs without
     * asking first.
     */
    private fun delete(code: String) = tool("oblevik_delete_function", mapOf("codes" to listOf(code), "confirm" to true))

    /**
     * Sends confirmed true to the named publish or reject tool and collects the distinct status of
     * every result, so a set holding only PUBLISHED means every result shares that status.
     */
    private fun confirmed(tool: String) = tool(tool, mapOf("confirmed" to true))["results"].values().map { it["status"].asString() }.toSet()

    /** The operation each of this class's elements has in the open session. */
    private fun openChanges() = tool("oblevik_list_work_sessions")["sessions"].single()["elements"].values()
        .filter { it["code"].asString().startsWith("wst.") }.associate { it["code"].asString() to it["operation"].asString() }

    @Test
    fun `the open session lists each element once, its changes merged`() {
        // wst.kept is published first, so its later update and delete apply to a published state,
        // while wst.created and wst.gone exist only inside the session.
        create("wst.kept", "1")
        confirmed("oblevik_publish_changes")
        create("wst.created", "1")
        update("wst.created", "2")
        create("wst.gone", "1")
        delete("wst.gone")
        update("wst.kept", "2")
        delete("wst.kept")
        // The session merges the steps: create then update stays CREATE, create then delete leaves
        // nothing, and update then delete becomes DELETE.
        assertEquals(mapOf("wst.created" to "CREATE", "wst.kept" to "DELETE"), openChanges())
    }

    @Test
    fun `publish asks first, then closes the session with its changes kept`() {
        create("wst.pub", "1")
        val asked = tool("oblevik_publish_changes")
        assertTrue(asked["confirmationRequired"].asBoolean())
        assertEquals(setOf("PUBLISHED"), confirmed("oblevik_publish_changes"))
        // After the confirmed publish no session is left, so list and publish both answer with a
        // message instead of data.
        assertEquals("No open work sessions.", tool("oblevik_list_work_sessions")["message"].asString())
        assertEquals("No open work sessions to publish.", tool("oblevik_publish_changes")["message"].asString())
        // The body written in the session is still in place after publishing.
        assertEquals("1", tool("oblevik_get_function", mapOf("code" to "wst.pub"))["body"].asString())
    }

    @Test
    fun `reject asks first, then gives every element its state before the session`() {
        create("wst.base", "published")
        create("wst.removed", "published")
        confirmed("oblevik_publish_changes")
        update("wst.base", "draft")
        delete("wst.removed")
        create("wst.draft", "draft")
        assertTrue(tool("oblevik_reject_changes")["confirmationRequired"].asBoolean())
        assertEquals(setOf("REJECTED"), confirmed("oblevik_reject_changes"))
        // Reject puts the updated function back to its published body, brings back the deleted
        // one, and removes the one created in the session.
        assertEquals("published", tool("oblevik_get_function", mapOf("code" to "wst.base"))["body"].asString())
        assertEquals("published", tool("oblevik_get_function", mapOf("code" to "wst.removed"))["body"].asString())
        assertEquals("FUNCTION_NOT_FOUND", toolError("oblevik_get_function", mapOf("code" to "wst.draft")).errorCode())
        assertEquals("No open work sessions to reject.", tool("oblevik_reject_changes")["message"].asString())
    }

    @Test
    fun `a rename is an update, and its reject gives the old code back with its own events`() {
        create("wst.calc", "1")
        update("wst.calc", "2")
        confirmed("oblevik_publish_changes")
        tool("oblevik_rename_function", mapOf("oldCode" to "wst.calc", "newCode" to "wst.total"))
        fun operations(code: String) = tool("oblevik_get_function_history", mapOf("code" to code)).values().map { it["operation"].asString() }
        // After the rename, the history sits under the new code: the create, the update, and the
        // rename recorded as a third UPDATE.
        assertEquals(listOf("CREATE", "UPDATE", "UPDATE"), operations("wst.total"))
        confirmed("oblevik_reject_changes")
        // Rejecting the rename adds a DELETE and a new CREATE under wst.calc after its two old
        // events, and the body is again the published 2.
        assertEquals(listOf("CREATE", "UPDATE", "DELETE", "CREATE"), operations("wst.calc"))
        assertEquals("2", tool("oblevik_get_function", mapOf("code" to "wst.calc"))["body"].asString())
    }
}
