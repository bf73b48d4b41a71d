/*
 * Error object of a JSON-RPC response: numeric code, message, optional data.
 */
package io.oblevik.studio.mcp.protocol

internal data class JsonRpcError(
    val code: Int,
    val message: String,
    val data: Any? = null
)
