/*
 * Exercises the flow tools end to end. Each test builds a flow body as nested maps and sends it by
 * tool name through tool or toolError. It then checks the JSON reply or the error code. Across the
 * tests, flows are stored under a {FLOW}-prefixed code, while get, list, delete replies and
 * lookups use the bare code. The cases cover create, get, list, update, rename, history, delete,
 * export and import, profile moves, body validation and search. Every test uses its own ft. codes,
 * so records one test leaves behind do not collide with another's. The injected stores set up
 * profiles and tags directly, and the SearchFacade is queried beneath the tool layer.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.studio.app.profile.out.port.ProfileStore
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.app.tag.TagStore
import io.oblevik.studio.domain.profile.DefaultTag
import io.oblevik.studio.domain.profile.Profile
import io.oblevik.studio.domain.search.FlowElement
import io.oblevik.studio.mcp.McpTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class FlowToolsTest : McpTestSupport() {
    @Autowired
    private lateinit var profiles: ProfileStore

    @Autowired
    private lateinit var tags: TagStore

    @Autowired
    private lateinit var search: SearchFacade

    /** A valid body of one node whose action is [type] calling [value]. */
    private fun body(type: String = "FUNCTION", value: String = "ft.func", output: String = "res") = mapOf(
        "startNodeId" to "n1",
        "arguments" to listOf(mapOf("name" to "age", "type" to "integer")),
        "variables" to listOf(mapOf("name" to "res", "value" to null, "type" to "object", "returned" to true)),
        "nodes" to listOf(
            mapOf(
                "id" to "n1", "position" to mapOf("x" to 1, "y" to 2),
                "action" to mapOf("type" to type, "value" to value, "outputVariable" to output, "arguments" to emptyList<Any>()),
            ),
        ),
    )

    /**
     * The body may be a map or, as in the first test, a JSON string. The extra entries such as
     * description, tags or profileCode are merged last, so a code or body key in extra would
     * replace the one given here.
     */
    private fun create(code: String, body: Any = body(), extra: Map<String, Any?> = emptyMap()) =
        tool("oblevik_create_flow", mapOf("code" to code, "body" to body) + extra)

    @Test
    fun `create stores a flow under its prefixed code and refuses a duplicate`() {
        // The tag has to be in the tag store before a flow can name it; the last assertion shows
        // that an unknown tag gives TAG_NOT_FOUND instead.
        tags.add(listOf("demo"))
        // Passing the body as a JSON string checks that the tool accepts text as well as a
        // structured object.
        val created = create("ft.create", mapper.writeValueAsString(body()), mapOf("description" to "d", "tags" to listOf("demo")))
        // The create reply still shows the stored {FLOW} prefix, unlike get and list, which return
        // the bare code.
        assertEquals("{FLOW}ft.create", created["code"].asString())
        assertEquals("d", created["description"].asString())
        // Repeating the create with the already prefixed code still hits the duplicate, so a code
        // that carries the prefix is matched as it is.
        assertEquals("FLOW_ALREADY_EXISTS", toolError("oblevik_create_flow", mapOf("code" to "{FLOW}ft.create", "body" to body())).errorCode())
        assertEquals("TAG_NOT_FOUND", toolError("oblevik_create_flow", mapOf("code" to "ft.tag", "body" to body(), "tags" to listOf("nope"))).errorCode())
    }

    @Test
    fun `get returns the body without the prefix anywhere`() {
        create("ft.get.sub")
        // The FLOW node refers to ft.get.sub by its bare code, and ft.get.sub already exists when
        // this flow is created.
        create("ft.get", body("FLOW", "ft.get.sub"))
        val flow = tool("oblevik_get_flow", mapOf("code" to "ft.get"))
        assertEquals("ft.get", flow["code"].asString())
        // The node reference comes back bare, so the prefix is stripped inside the body too, not
        // only from the top-level code.
        assertEquals("ft.get.sub", flow["body"]["nodes"][0]["action"]["value"].asString())
        assertEquals("age", flow["body"]["arguments"][0]["name"].asString())
        // The check runs over the whole serialized reply, so a prefix left anywhere in the JSON
        // fails the test.
        assertFalse(flow.toString().contains("{FLOW}"))
        assertEquals("FLOW_NOT_FOUND", toolError("oblevik_get_flow", mapOf("code" to "ft.none")).errorCode())
    }

    @Test
    fun `a flow moves between profiles unless it has a DOMAIN node`() {
        // Saved straight through the store with no default tag, so there is a target profile for
        // the assign call.
        profiles.save(Profile("FTMOVE", null, null))
        create("ft.move")
        tool("oblevik_assign_to_profile", mapOf("type" to "FLOW", "codes" to listOf("ft.move"), "newProfileCode" to "FTMOVE"))
        // Reading the flow with profileCode FTMOVE shows that the assignment moved it.
        assertEquals("FTMOVE", tool("oblevik_get_flow", mapOf("code" to "ft.move", "profileCode" to "FTMOVE"))["profileCode"].asString())
        // The DOMAIN value begins with FTMOVE as its first colon-separated part, and the flow is
        // created inside that profile.
        create("ft.dom", body("DOMAIN", "FTMOVE:/:ATTR"), mapOf("profileCode" to "FTMOVE"))
        val detach = mapOf("type" to "FLOW", "codes" to listOf("ft.dom"), "currentProfileCode" to "FTMOVE")
        // A flow with a DOMAIN node is not detached; the tool answers FLOW_HAS_DOMAIN_NODE rather
        // than moving it.
        assertEquals("FLOW_HAS_DOMAIN_NODE", toolError("oblevik_detach_from_profile", detach).errorCode())
    }

    @Test
    fun `list gives codes without the prefix, by profile`() {
        // The profile gets default tag ftlist with only its fourth flag set; the list below shows
        // the new flow carries that tag although create passed no tags.
        profiles.save(Profile("FTLIST", null, DefaultTag("ftlist", false, false, true, false, false, false)))
        create("ft.list", extra = mapOf("profileCode" to "FTLIST"))
        val listed = tool("oblevik_list_flows", mapOf("profileCode" to "FTLIST"))
        // Filtering by FTLIST yields exactly this one flow, under its bare code.
        assertEquals(listOf("ft.list"), listed.values().map { it["code"].asString() })
        assertEquals("ftlist", listed[0]["tags"][0].asString())
        // Without profileCode the list spans every profile's flows, so only membership is checked,
        // since other tests add flows of their own.
        assertTrue(tool("oblevik_list_flows").any { it["code"].asString() == "ft.list" })
        assertEquals("PROFILE_NOT_FOUND", toolError("oblevik_list_flows", mapOf("profileCode" to "FTNONE")).errorCode())
    }

    @Test
    fun `a profile's default tag goes on its new functions and filters its function and flow lists`() {
        val flags = mapOf("value" to "ftmotor", "addAutomaticallyToNewFunctions" to true, "useToFilterFunctions" to true, "useToFilterFlows" to true)
        tool("oblevik_create_profile", mapOf("code" to "FTTAG", "defaultTag" to flags))
        // Functions are created inside FTTAG, so ft.tagged receives the profile's default tag
        // without naming it.
        fun function(code: String) = tool("oblevik_create_function", mapOf("code" to code, "body" to "return 1", "profileCode" to "FTTAG"))
        assertEquals("ftmotor", function("ft.tagged")["tags"].single().asString())
        function("ft.untagged")
        // Updating with an empty tag list removes the automatic tag, so ft.untagged drops out of
        // the filtered list below.
        tool("oblevik_update_function", mapOf("code" to "ft.untagged", "body" to "return 1", "profileCode" to "FTTAG", "tags" to emptyList<String>()))
        // Only the tagged function is listed, which shows the profile's filter hides its untagged
        // functions.
        assertEquals(listOf("ft.tagged"), tool("oblevik_list_functions", mapOf("profileCode" to "FTTAG")).values().map { it["code"].asString() })
        // Only addAutomaticallyToNewFunctions is set, so ft.flow.untagged gets no tag and the flow
        // filter leaves it out. ft.flow.tagged names the tag explicitly, and the tag must be in
        // the store first.
        tags.add(listOf("ftmotor"))
        create("ft.flow.tagged", extra = mapOf("profileCode" to "FTTAG", "tags" to listOf("ftmotor")))
        create("ft.flow.untagged", extra = mapOf("profileCode" to "FTTAG"))
        assertEquals(listOf("ft.flow.tagged"), tool("oblevik_list_flows", mapOf("profileCode" to "FTTAG")).values().map { it["code"].asString() })
    }

    @Test
    fun `update replaces the parts it is given`() {
        tags.add(listOf("motor"))
        create("ft.update", extra = mapOf("description" to "old"))
        // The body read back from get is resent as a JSON string, so this update changes only the
        // tags.
        val body = tool("oblevik_get_flow", mapOf("code" to "ft.update"))["body"]
        val updated = tool("oblevik_update_flow", mapOf("code" to "ft.update", "body" to mapper.writeValueAsString(body), "tags" to listOf("motor")))
        // The description was not sent, so it keeps its old value.
        assertEquals("old", updated["description"].asString())
        assertEquals("motor", updated["tags"][0].asString())
        // An unknown code gives FLOW_NOT_FOUND even though the body is valid.
        assertEquals("FLOW_NOT_FOUND", toolError("oblevik_update_flow", mapOf("code" to "ft.none", "body" to body())).errorCode())
    }

    @Test
    fun `rename moves the flow and its history to the new code`() {
        create("ft.rename.old")
        // ft.rename.taken exists only so that the second rename has an occupied target.
        create("ft.rename.taken")
        val result = tool("oblevik_rename_flow", mapOf("oldCode" to "ft.rename.old", "newCode" to "ft.rename.new"))
        assertEquals("ft.rename.new", result["newCode"].asString())
        tool("oblevik_get_flow", mapOf("code" to "ft.rename.new"))
        // After the rename, the old code no longer resolves.
        assertEquals("FLOW_NOT_FOUND", toolError("oblevik_get_flow", mapOf("code" to "ft.rename.old")).errorCode())
        // Renaming onto a code that is already in use is refused.
        assertEquals("FLOW_ALREADY_EXISTS", toolError("oblevik_rename_flow", mapOf("oldCode" to "ft.rename.new", "newCode" to "ft.rename.taken")).errorCode())
    }

    @Test
    fun `history lists every change with its author`() {
        create("ft.history")
        // The update sends only a description with no body; it is accepted and recorded as one
        // change.
        tool("oblevik_update_flow", mapOf("code" to "ft.history", "description" to "x"))
        val events = tool("oblevik_get_flow_history", mapOf("code" to "ft.history"))
        // Events come oldest first, so the CREATE comes before the UPDATE.
        assertEquals(listOf("CREATE", "UPDATE"), events.values().map { it["operation"].asString() })
        // The second event is the update, and its author is admin.
        assertEquals("admin", events[1]["author"].asString())
        assertEquals("FLOW_NOT_FOUND", toolError("oblevik_get_flow_history", mapOf("code" to "ft.none")).errorCode())
    }

    @Test
    fun `delete is blocked while another flow calls the flow, unless confirmed`() {
        create("ft.delete.sub")
        // This FLOW node names the sub-flow with its {FLOW} prefix, while the get test names its
        // sub-flow bare.
        create("ft.delete.main", body("FLOW", "{FLOW}ft.delete.sub"))
        // Without confirm the call does not fail; it returns deleted false plus a usages map keyed
        // by the bare code.
        val blocked = tool("oblevik_delete_flow", mapOf("codes" to listOf("ft.delete.sub")))
        assertFalse(blocked["deleted"].asBoolean())
        // Each usage reads as flow, then the calling flow's bare code, then the node id.
        assertEquals("flow: ft.delete.main / node n1", blocked["usages"]["ft.delete.sub"][0].asString())
        // Deleting the caller is not blocked, since no flow calls ft.delete.main.
        assertTrue(tool("oblevik_delete_flow", mapOf("codes" to listOf("ft.delete.main")))["deleted"].asBoolean())
        // With confirm true the sub-flow is deleted, and the reply lists the deleted codes bare.
        val deleted = tool("oblevik_delete_flow", mapOf("codes" to listOf("ft.delete.sub"), "confirm" to true))
        assertEquals("ft.delete.sub", deleted["codes"][0].asString())
        // A second confirmed delete of the same code finds nothing.
        assertEquals("FLOW_NOT_FOUND", toolError("oblevik_delete_flow", mapOf("codes" to listOf("ft.delete.sub"), "confirm" to true)).errorCode())
    }

    @Test
    fun `export then import brings the flows back`() {
        create("ft.zip", extra = mapOf("description" to "zipped"))
        // Export writes a file and reports its path and size, which must be more than zero bytes.
        val file = tool("oblevik_export_flows", mapOf("codes" to listOf("ft.zip")))
        assertTrue(file["sizeBytes"].asInt() > 0)
        // The flow is deleted first, so the import has to recreate it instead of clashing with it.
        tool("oblevik_delete_flow", mapOf("codes" to listOf("ft.zip"), "confirm" to true))
        val report = tool("oblevik_import_flows", mapOf("filePath" to file["filePath"].asString()))
        assertEquals("INFO", report["status"].asString())
        // The import report names items by their stored, prefixed code.
        assertEquals("{FLOW}ft.zip", report["items"][0]["code"].asString())
        val flow = tool("oblevik_get_flow", mapOf("code" to "ft.zip"))
        assertEquals("zipped", flow["description"].asString())
        // The body survives the round trip, including the node's function reference.
        assertEquals("ft.func", flow["body"]["nodes"][0]["action"]["value"].asString())
    }

    @Test
    fun `each broken body rule is its own validation error`() {
        // This base node has an id and a position but neither an action nor a link.
        val node = mapOf("id" to "n1", "position" to mapOf("x" to 0, "y" to 0))
        // Each part breaks one rule. startNodeId names no node, and n1 appears twice. No variable
        // is returned, and its type String is not in the lower-case form the valid bodies use. The
        // plain node has no action or link. The DOMAIN action has no profile and only two
        // colon-separated parts, where the valid values have three. Finally, one condition has an
        // operator but no type and the other has type TEXT.
        val broken = mapOf(
            "startNodeId" to "start",
            "variables" to listOf(mapOf("name" to "v", "type" to "String")),
            "nodes" to listOf(
                node,
                node + mapOf("action" to mapOf("type" to "DOMAIN", "value" to "P:attr")),
                node + ("id" to "n2") + ("link" to mapOf("target" to "n1", "condition" to listOf(mapOf("operator" to "EQUAL")))),
                node + ("id" to "n3") + ("link" to mapOf("target" to "n1", "condition" to listOf(mapOf("type" to "TEXT")))),
            ),
        )
        // All rule breaks come back together under errors, in this fixed order, so validation
        // reports every problem instead of stopping at the first one.
        val codes = toolError("oblevik_create_flow", mapOf("code" to "ft.invalid", "body" to broken))["errors"].values().map { it["code"].asString() }
        assertEquals(
            listOf(
                "FLOW_START_NODE_NOT_FOUND", "FLOW_DUPLICATE_NODE_ID", "FLOW_NO_RETURNED_VARIABLE", "FLOW_INVALID_VARIABLE_TYPE",
                "FLOW_NODE_ACTION_OR_LINK", "FLOW_DOMAIN_ACTION_REQUIRES_PROFILE", "FLOW_DOMAIN_ACTION_INVALID_VALUE",
                "FLOW_INVALID_CONDITION_TYPE", "FLOW_INVALID_CONDITION_TYPE",
            ),
            codes,
        )
        // Leaving out the body fails with MUST_BE_NOT_NULL rather than with a flow rule.
        assertEquals("MUST_BE_NOT_NULL", toolError("oblevik_create_flow", mapOf("code" to "ft.invalid")).errorCode())
        profiles.save(Profile("FTDOMAIN", null, null))
        // The same DOMAIN shape is accepted once its value has three parts and the flow belongs to
        // the profile the value names.
        create("ft.domain", body("DOMAIN", "FTDOMAIN:car:power"), mapOf("profileCode" to "FTDOMAIN"))
    }

    @Test
    fun `search finds a flow by code, tag and body text`() {
        // ft.search.func appears only inside the body, so it can be found as BODY text but not as
        // CODE.
        create("ft.search.find", body("FUNCTION", "ft.search.func"))
        // Each query is restricted to every FlowElement and leaves the other element sets empty;
        // each flow hit is mapped to its matched element and code.
        fun hits(phrase: String, like: Boolean) = search.search(
            SearchQuery(phrase, null, like, emptySet(), emptySet(), emptySet(), FlowElement.entries.toSet(), emptySet(), emptySet()),
        ).flow.map { it.searchElement to it.location.code }
        // An exact phrase in upper case still matches the lower-case code.
        assertEquals(listOf(FlowElement.CODE to "ft.search.find"), hits("FT.SEARCH.FIND", false))
        // With like set to true, a fragment of the body text matches.
        assertEquals(listOf(FlowElement.BODY to "ft.search.find"), hits("search.func", true))
        // A search for the word null finds no flow, although the body holds a variable whose value
        // is null.
        assertEquals(emptyList<Any>(), hits("null", false))
    }
}
