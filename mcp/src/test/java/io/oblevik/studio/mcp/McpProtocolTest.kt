/*
 * Drives the JSON-RPC surface of the MCP endpoint. rpc feeds each message straight to the protocol
 * handler, and one test goes over real HTTP to the random port: it opens the SSE stream, posts a
 * message to the endpoint the stream announces and reads the answer back from that same stream.
 */
package io.oblevik.studio.mcp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.web.server.LocalServerPort
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class McpProtocolTest : McpTestSupport() {
    /**
     * Spring fills this with the random port chosen by the RANDOM_PORT web environment.
     */
    @LocalServerPort
    private var port = 0

    @Test
    fun `initialize, ping, notifications and protocol errors`() {
        val init = rpc("initialize", emptyMap<String, Any>())["result"]
        assertEquals("2024-11-05", init["protocolVersion"].asString())
        assertTrue(init["instructions"].asString().isNotBlank())
        assertTrue(rpc("ping")["result"].isEmpty)
        // A message without an id is a notification, so the handler returns no reply at all.
        assertNull(handler.handle("""{"jsonrpc":"2.0","method":"notifications/initialized"}"""))
        // The JSON-RPC error codes used here are the standard ones: -32601 for an unknown method,
        // -32700 for text that is not valid JSON, and -32602 for bad params.
        assertEquals(-32601, rpc("foo")["error"]["code"].asInt())
        assertEquals(-32700, mapper.readTree(handler.handle("{bad"))["error"]["code"].asInt())
    }

    @Test
    fun `an unknown tool is a tool error`() {
        // An unknown tool name is answered as a tool result with isError set rather than as a
        // JSON-RPC error.
        assertEquals("Unknown tool: nope", toolError("nope")["message"].asString())
        assertTrue(rpc("tools/list")["result"]["tools"].isArray)
    }

    @Test
    fun `resources are listed and read`() {
        val resources = rpc("resources/list")["result"]["resources"]
        // Every listed resource is then read back by its own uri, so each uri in the list has to
        // resolve.
        assertEquals(11, resources.size())
        resources.forEach {
            val text = rpc("resources/read", mapOf("uri" to it["uri"].asString()))["result"]["contents"][0]["text"]
            assertTrue(text.asString().startsWith("#"))
        }
        assertEquals(-32602, rpc("resources/read", mapOf("uri" to "oblevik://docs/x"))["error"]["code"].asInt())
    }

    @Test
    fun `a message posted over SSE is answered on the stream`() {
        val client = HttpClient.newHttpClient()
        val body = client.send(
            HttpRequest.newBuilder(URI("http://localhost:$port/mcp/sse")).build(),
            HttpResponse.BodyHandlers.ofInputStream(),
        ).body()
        val stream = body.bufferedReader().lineSequence().iterator()
        // The stream blocks until the server writes. The first "data:" line carries the endpoint
        // path that messages for this stream are posted to.
        val endpoint = generateSequence { stream.next() }.first { it.startsWith("data:") }.removePrefix("data:")
        client.send(
            HttpRequest.newBuilder(URI("http://localhost:$port$endpoint")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("""{"jsonrpc":"2.0","id":7,"method":"ping"}""")).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        // The answer to the POST does not come in the HTTP response, which is discarded. It
        // arrives on the SSE stream as an "event:message" line followed by a data line carrying
        // the same id 7.
        assertEquals("event:message", generateSequence { stream.next() }.first { it.startsWith("event:message") })
        assertTrue(stream.next().contains("\"id\":7"))
        // Closing the body ends the SSE connection.
        body.close()
    }
}
