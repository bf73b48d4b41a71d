package io.oblevik.studio.mcp.tools

import io.oblevik.studio.mcp.protocol.McpToolDefinition

/**
 * Central registry of all available MCP tools. Arguments are validated against the tool's
 * input schema before the tool is executed.
 */
class ToolRegistry(tools: List<McpTool>) {

    /**
     * If two tools share a name, associateBy keeps the last one.
     */
    private val toolMap: Map<String, McpTool> = tools.associateBy { it.definition.name }

    fun listDefinitions(): List<McpToolDefinition> = toolMap.values.map { it.definition }

    /** Executes a tool by name with runtime JSON schema validation. */
    fun execute(name: String, arguments: Map<String, Any?>): String {
        // error throws IllegalStateException.
        val tool = toolMap[name] ?: error("Unknown tool: $name")
        // Validation runs first, so arguments that fail the schema never reach the tool.
        validateArguments(tool.definition.inputSchema, arguments)
        return tool.execute(arguments)
    }
}
