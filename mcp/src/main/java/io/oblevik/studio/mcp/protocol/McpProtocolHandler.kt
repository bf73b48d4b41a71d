/*
 * Turns one raw JSON-RPC message into one serialized reply, or null when no reply is owed. handle
 * parses the text with the shared ObjectMapper, then dispatch picks a handler by method. Each
 * handler builds a result or error, and response or errorResponse serializes it with the request's
 * id echoed back. Tool and resource work goes to the registries. A tool that throws still gets a
 * normal result, flagged isError, rather than a JSON-RPC error.
 */
package io.oblevik.studio.mcp.protocol

import io.github.oshai.kotlinlogging.KotlinLogging
import io.oblevik.studio.mcp.resources.McpResourceRegistry
import io.oblevik.studio.mcp.resources.McpServerInstructions
import io.oblevik.studio.mcp.tools.ToolRegistry
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.readValue

class McpProtocolHandler(
    private val toolRegistry: ToolRegistry,
    private val resourceRegistry: McpResourceRegistry,
    private val serverInstructions: McpServerInstructions,
    private val mapper: ObjectMapper,
    private val errorFormatter: McpErrorFormatter,
) {
    private companion object {
        private val logger = KotlinLogging.logger {}
        private const val MCP_PROTOCOL_VERSION = "2024-11-05"
        /**
         * Reserved JSON-RPC 2.0 codes for unparseable input, an unknown method and bad params.
         */
        private const val ERROR_PARSE = -32700
        private const val ERROR_METHOD_NOT_FOUND = -32601
        private const val ERROR_INVALID_PARAMS = -32602
        /**
         * Sent to clients at initialize: tools and resources are offered, but the server promises
         * no list-change notifications and no resource subscriptions.
         */
        private val SERVER_CAPABILITIES =
            mapOf(
                "tools" to mapOf("listChanged" to false),
                "resources" to mapOf("subscribe" to false, "listChanged" to false),
            )
        private val SERVER_INFO =
            mapOf(
                "name" to "oblevik-mcp",
                "version" to "1.0.0",
            )
    }

    // Returns null for notifications, which must not be answered.
    fun handle(rawJson: String): String? {
        // Any parse failure arrives here as null, whether the JSON is malformed or its shape does
        // not bind to JsonRpcRequest.
        val request = parseRequest(rawJson)
        return if (request != null) {
            logger.debug { "MCP method=${request.method} id=${request.id}" }
            dispatch(request)
        } else {
            // When parsing fails the request id is unknown, so this error reply carries a null id.
            errorResponse(null, ERROR_PARSE, "Parse error")
        }
    }

    private fun parseRequest(rawJson: String): JsonRpcRequest? =
        runCatching {
            mapper.readValue<JsonRpcRequest>(rawJson)
        }.onFailure { e ->
            logger.warn(e) { "Failed to parse MCP request: $rawJson" }
        }.getOrNull()

    private fun dispatch(request: JsonRpcRequest): String? =
        when (McpMethod.of(request.method)) {
            // Notifications, which carry no id, get no reply: initialized, and any unknown one.
            McpMethod.INITIALIZED -> null
            McpMethod.INITIALIZE -> handleInitialize(request)
            // A ping gets an empty object as its result.
            McpMethod.PING -> response(request.id, emptyMap<String, Any>())
            McpMethod.TOOLS_LIST -> handleToolsList(request)
            McpMethod.TOOLS_CALL -> handleToolsCall(request)
            McpMethod.RESOURCES_LIST -> handleResourcesList(request)
            McpMethod.RESOURCES_READ -> handleResourcesRead(request)
            null -> {
                logger.warn { "Unknown MCP method: ${request.method}" }
                // An unknown method that has an id is a request, so it gets error -32601 naming
                // the method.
                if (request.id == null) null else errorResponse(request.id, ERROR_METHOD_NOT_FOUND, "Method not found: ${request.method}")
            }
        }

    private fun handleInitialize(request: JsonRpcRequest): String =
        response(
            id = request.id,
            result =
                mapOf(
                    "protocolVersion" to MCP_PROTOCOL_VERSION,
                    "capabilities" to SERVER_CAPABILITIES,
                    "serverInfo" to SERVER_INFO,
                    "instructions" to serverInstructions.text,
                ),
        )

    private fun handleToolsList(request: JsonRpcRequest): String =
        response(
            id = request.id,
            result =
                mapOf(
                    "tools" to toolRegistry.listDefinitions().map(::toolDefinitionMap),
                ),
        )

    /**
     * Shapes one definition for the tools list, sending the readOnly and destructive flags as
     * hints under annotations.
     */
    private fun toolDefinitionMap(tool: McpToolDefinition): Map<String, Any> =
        mapOf(
            "name" to tool.name,
            "description" to tool.description,
            "inputSchema" to tool.inputSchema,
            "annotations" to
                mapOf(
                    "readOnlyHint" to tool.readOnly,
                    "destructiveHint" to tool.destructive,
                ),
        )

    private fun handleToolsCall(request: JsonRpcRequest): String {
        // Missing params, or a name that is absent or not a string, both yield -32602; for
        // example, params {"name": 5} gives "Missing tool name".
        val params = request.params ?: return errorResponse(request.id, ERROR_INVALID_PARAMS, "Missing params")
        val toolName = params["name"] as? String ?: return errorResponse(request.id, ERROR_INVALID_PARAMS, "Missing tool name")

        // Arguments that are absent or not a JSON object fall back to an empty map. Only the outer
        // Map type is checked, not the key or value types.
        @Suppress("UNCHECKED_CAST")
        val arguments = params["arguments"] as? Map<String, Any?> ?: emptyMap()

        logger.info { "MCP tool=$toolName id=${request.id}" }

        return executeToolSafely(request.id, toolName, arguments)
    }

    private fun executeToolSafely(
        id: Any?,
        toolName: String,
        arguments: Map<String, Any?>,
    ): String =
        runCatching {
            toolRegistry.execute(toolName, arguments)
        }.onFailure { e ->
            logger.error(e) { "Tool execution error: $toolName" }
        }.fold(
            onSuccess = { payload -> response(id, toolResult(payload)) },
            onFailure = { e -> response(id, toolResult(errorFormatter.format(e), isError = true)) },
        )

    /**
     * Wraps the text as the single content item of the result.
     */
    private fun toolResult(
        text: String,
        isError: Boolean = false,
    ): McpCallToolResult = McpCallToolResult(content = listOf(McpTextContent(text = text)), isError = isError)

    private fun handleResourcesList(request: JsonRpcRequest): String =
        response(request.id, mapOf("resources" to resourceRegistry.list()))

    private fun handleResourcesRead(request: JsonRpcRequest): String {
        val params = request.params ?: return errorResponse(request.id, ERROR_INVALID_PARAMS, "Missing params")
        val uri = params["uri"] as? String ?: return errorResponse(request.id, ERROR_INVALID_PARAMS, "Missing uri")

        // A null from the registry means the URI is unknown, and it is reported as -32602.
        return resourceRegistry.read(uri)?.let { resource ->
            response(request.id, resource)
        } ?: errorResponse(request.id, ERROR_INVALID_PARAMS, "Resource not found: $uri")
    }

    /**
     * The request id is echoed unchanged, whatever JSON type it had.
     */
    private fun response(
        id: Any?,
        result: Any,
    ): String = mapper.writeValueAsString(JsonRpcResponse(id = id, result = result))

    private fun errorResponse(
        id: Any?,
        code: Int,
        message: String,
    ): String = mapper.writeValueAsString(JsonRpcResponse(id = id, error = JsonRpcError(code = code, message = message)))
}
