/*
 * Tool-call outcome as text content items; isError defaults to false.
 */
package io.oblevik.studio.mcp.protocol

internal data class McpCallToolResult(
    val content: List<McpTextContent>,
    val isError: Boolean = false
)
