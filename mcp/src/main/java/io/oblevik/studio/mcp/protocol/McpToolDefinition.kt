/*
 * Describes one tool for listing: its name, description, JSON input schema and behaviour flags.
 */
package io.oblevik.studio.mcp.protocol

data class McpToolDefinition(
    val name: String,
    val description: String,
    val inputSchema: Map<String, Any>,
    val readOnly: Boolean = false,
    val destructive: Boolean = false,
    val openWorldHint: Boolean = false,
)
