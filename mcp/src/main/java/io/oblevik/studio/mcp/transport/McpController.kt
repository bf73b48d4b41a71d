package io.oblevik.studio.mcp.transport

import io.github.oshai.kotlinlogging.KotlinLogging
import io.oblevik.studio.app.common.RequestLogger.logRequest
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.protocol.McpProtocolHandler
import jakarta.servlet.http.HttpServletRequest
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter
import java.util.UUID

/**
 * MCP HTTP+SSE transport controller.
 *
 * Implements both the HTTP+SSE transport and the Streamable HTTP transport.
 *
 * HTTP+SSE flow:
 * 1. Client GETs /mcp/sse → receives endpoint event with message URL
 * 2. Client POSTs to /mcp/messages/{sessionId} → response sent via SSE
 *
 * Streamable HTTP flow:
 * 1. Client POSTs to /mcp → receives JSON-RPC response directly
 */
@ConditionalOnMcpEnabled
@RestController
@RequestMapping("mcp")
class McpController(
    private val sessionRegistry: McpSessionRegistry,
    private val protocolHandler: McpProtocolHandler,
) {
    private val logger = KotlinLogging.logger {}

    /**
     * Streamable HTTP: POST /mcp with JSON-RPC body → respond with JSON-RPC response.
     * When the handler produces no response, responds with 202 Accepted.
     */
    @PostMapping(value = [""], consumes = [MediaType.APPLICATION_JSON_VALUE])
    fun streamable(@RequestBody body: String): ResponseEntity<String> {
        // A null handler result yields 202 Accepted with an empty body instead of a JSON response.
        logger.logRequest(body)
        val response = protocolHandler.handle(body)
        return if (response != null) {
            ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(response)
        } else {
            ResponseEntity.accepted().build()
        }
    }

    /**
     * HTTP+SSE: GET /mcp/sse → opens SSE stream, sends `endpoint` event.
     *
     * The `endpoint` event tells the client where to POST messages for this session.
     * `timeout = 0` means no auto-timeout — lives until client disconnects.
     */
    @GetMapping(value = ["/sse"], produces = [MediaType.TEXT_EVENT_STREAM_VALUE])
    fun sse(request: HttpServletRequest): SseEmitter {
        logger.logRequest(request)
        // A random UUID keys the session. The same id is sent to the client inside the endpoint
        // URL.
        val sessionId = UUID.randomUUID().toString()
        // createEmitter registers the emitter before the endpoint event goes out, so a POST sent
        // right after the event finds it.
        val emitter = createEmitter(sessionId)

        // contextPath is prefixed so the URL stays valid when the app runs under a path. For
        // example, "/studio" gives "/studio/mcp/messages/<id>".
        sendEndpointEvent(emitter, request, sessionId)
        logger.debug { "MCP session started: $sessionId" }
        return emitter
    }

    /**
     * HTTP+SSE: POST /mcp/messages/{sessionId} → processes JSON-RPC request,
     * sends response via the associated SSE emitter.
     */
    @PostMapping(value = ["/messages/{sessionId}"], consumes = [MediaType.APPLICATION_JSON_VALUE])
    fun message(@PathVariable sessionId: String, @RequestBody body: String) {
        logger.logRequest(body)
        // An unknown or already removed id drops the message with only a warning. The POST itself
        // still returns an empty success response.
        val emitter = sessionRegistry.get(sessionId)
        if (emitter == null) {
            logger.warn { "MCP message for unknown session: $sessionId" }
            return
        }

        val response = protocolHandler.handle(body)
        // With a null result there is nothing to stream back.
        if (response != null) {
            sendMessageEvent(emitter, response)
        }
    }

    private fun sendMessageEvent(emitter: SseEmitter, response: String) {
        emitter.send(SseEmitter.event().name("message").data(response))
    }

    private fun sendEndpointEvent(emitter: SseEmitter, request: HttpServletRequest, sessionId: String) {
        emitter.send(SseEmitter.event().name("endpoint").data("${request.contextPath}/mcp/messages/$sessionId"))
    }

    private fun createEmitter(sessionId: String): SseEmitter {
        // Any end of the stream (completion, timeout or error) removes the session, so dead
        // emitters do not stay in the registry.
        val cleanup = { sessionRegistry.remove(sessionId) }
        val emitter = SseEmitter(0L)

        sessionRegistry.register(sessionId, emitter)
        emitter.onCompletion { cleanup() }
        emitter.onTimeout { cleanup() }
        emitter.onError { cleanup() }

        return emitter
    }

}
