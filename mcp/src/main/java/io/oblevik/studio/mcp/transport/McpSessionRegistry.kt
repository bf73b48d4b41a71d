package io.oblevik.studio.mcp.transport

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter
import java.util.concurrent.ConcurrentHashMap

/**
 * Maps active MCP SSE session IDs to their associated [SseEmitter].
 *
 * Used by the HTTP+SSE transport: the `POST /mcp/messages/{sessionId}` endpoint
 * looks up the emitter here and streams the JSON-RPC response back through it.
 */
class McpSessionRegistry {

    /**
     * Registration, lookups and removals come from different request threads and emitter
     * callbacks, hence a concurrent map.
     */
    private val sessions = ConcurrentHashMap<String, SseEmitter>()

    fun register(id: String, emitter: SseEmitter) {
        // Registering an existing id replaces its emitter.
        sessions[id] = emitter
    }

    fun get(id: String): SseEmitter? = sessions[id]

    fun remove(id: String) {
        sessions.remove(id)
    }

}
