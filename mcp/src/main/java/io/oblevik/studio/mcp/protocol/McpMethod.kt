/*
 * Maps MCP protocol method name strings to enum constants.
 */
package io.oblevik.studio.mcp.protocol

enum class McpMethod(val value: String) {
    INITIALIZE("initialize"),
    INITIALIZED("notifications/initialized"),
    PING("ping"),
    TOOLS_LIST("tools/list"),
    TOOLS_CALL("tools/call"),
    RESOURCES_LIST("resources/list"),
    RESOURCES_READ("resources/read");

    companion object {
        /**
         * Exact, case-sensitive match over all entries; unknown names give null rather than an
         * exception.
         */
        fun of(value: String): McpMethod? = entries.firstOrNull { it.value == value }
    }
}
