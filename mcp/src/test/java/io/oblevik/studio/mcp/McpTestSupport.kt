package io.oblevik.studio.mcp

import io.oblevik.studio.StudioApplication
import io.oblevik.studio.mcp.protocol.McpProtocolHandler
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Every MCP test runs in this one Spring context and talks JSON-RPC to the protocol handler, as a
 * client does through POST /mcp.
 */
@SpringBootTest(
    classes = [StudioApplication::class],
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "oblevik.studio.mcp.enabled=true", "oblevik.studio.mcp.export.dir=target/mcp-workspace", "server.shutdown=immediate",
        "oblevik.studio.regions.REGTEST.EU=V1,V2",
    ],
)
abstract class McpTestSupport {
    @Autowired
    protected lateinit var handler: McpProtocolHandler

    @Autowired
    protected lateinit var mapper: ObjectMapper

    /** The whole JSON-RPC reply to [method] with [params]. */
    protected fun rpc(method: String, params: Any? = null): JsonNode =
        mapper.readTree(handler.handle(mapper.writeValueAsString(mapOf("jsonrpc" to "2.0", "id" to 1, "method" to method, "params" to params))))

    private fun call(tool: String, arguments: Map<String, Any?>): JsonNode =
        rpc("tools/call", mapOf("name" to tool, "arguments" to arguments))["result"]

    /** The parsed text of a successful tool call. */
    protected fun tool(tool: String, arguments: Map<String, Any?> = emptyMap()): JsonNode {
        val result = call(tool, arguments)
        val text = result["content"][0]["text"].asString()
        assertFalse(result["isError"].asBoolean(), text)
        return mapper.readTree(text)
    }

    /** The parsed error of a failing tool call. */
    protected fun toolError(tool: String, arguments: Map<String, Any?> = emptyMap()): JsonNode {
        val result = call(tool, arguments)
        val text = result["content"][0]["text"].asString()
        assertTrue(result["isError"].asBoolean(), text)
        return mapper.readTree(text)
    }

    /** The code of a tool error, from its top level or its first entry. */
    protected fun JsonNode.errorCode(): String = (this["code"] ?: this["errors"][0]["code"]).asString()
}
