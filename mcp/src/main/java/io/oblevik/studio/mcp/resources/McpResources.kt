/*
 * Reads a bundled /mcp-docs text file fully, failing with IllegalStateException if absent.
 */
package io.oblevik.studio.mcp.resources

fun loadMcpDoc(file: String): String {
    return McpResourceRegistry::class.java.getResourceAsStream("/mcp-docs/$file")
        ?.bufferedReader()
        ?.use { it.readText() }
        ?: error("Missing MCP resource file: $file")
}
