/*
 * Holds server instruction text, by default loaded from the bundled instructions.md.
 */
package io.oblevik.studio.mcp.resources

class McpServerInstructions(
    val text: String = loadMcpDoc("instructions.md")
)
