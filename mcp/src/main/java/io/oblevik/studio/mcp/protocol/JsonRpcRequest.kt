/*
 * Incoming JSON-RPC message; version defaults to 2.0, id and params optional.
 */
package io.oblevik.studio.mcp.protocol

internal data class JsonRpcRequest(
    val jsonrpc: String = "2.0",
    val id: Any? = null,
    val method: String,
    val params: Map<String, Any?>? = null
)
