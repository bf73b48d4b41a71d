package io.oblevik.studio.mcp.tools

import io.oblevik.studio.mcp.protocol.McpToolDefinition

/**
 * MCP tool abstraction: a tool is its [definition] (name plus JSON Schema)
 * and an [execute] function that runs it.
 */
interface McpTool {
    /** The `tools/list` entry advertising this tool. */
    val definition: McpToolDefinition

    /**
     * Runs the tool with the given arguments and returns its result as a
     * string.
     */
    fun execute(arguments: Map<String, Any?>): String
}
