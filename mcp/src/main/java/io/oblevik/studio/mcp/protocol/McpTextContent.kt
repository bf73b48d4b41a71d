/*
 * Holds one text item of a tool result, typed "text" by default.
 */
package io.oblevik.studio.mcp.protocol

data class McpTextContent(
    val type: String = "text",
    val text: String,
)
