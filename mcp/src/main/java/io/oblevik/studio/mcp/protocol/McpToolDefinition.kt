package io.oblevik.studio.mcp.protocol

/**
 * Flags default to false; published as readOnlyHint and destructiveHint. The other names some tools
 * use for the schema and the flags are aliases of inputSchema, readOnly and destructive.
 */
class McpToolDefinition(
    val name: String,
    val description: String,
    inputSchema: Map<String, Any>? = null,
    readOnly: Boolean = false,
    destructive: Boolean = false,
    parameters: Map<String, Any>? = null,
    readOnlyHint: Boolean = false,
    isReadOnly: Boolean = false,
    destructiveHint: Boolean = false,
    requiresConfirmation: Boolean = false,
    writes: Boolean = false,
    val openWorldHint: Boolean = false,
) {
    val inputSchema: Map<String, Any> = requireNotNull(inputSchema ?: parameters)
    val readOnly: Boolean = readOnly || readOnlyHint || isReadOnly
    val destructive: Boolean = destructive || destructiveHint || requiresConfirmation || writes
}
