/*
 * JSON-RPC reply echoing the request id, with a result or error.
 */
package io.oblevik.studio.mcp.protocol

internal data class JsonRpcResponse(
    val jsonrpc: String = "2.0",
    val id: Any? = null,
    val result: Any? = null,
    val error: JsonRpcError? = null
)
