/*
 * Reports the Studio version this server was built with, as a one-field JSON object. The tool
 * takes no arguments, and execute ignores whatever map it is given.
 */
package io.oblevik.studio.mcp.tools.utility

import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.schema
import tools.jackson.databind.ObjectMapper

class OblevikGetVersion(
    private val studioVersion: String,
    private val mapper: ObjectMapper
) : McpTool {
    override val definition = McpToolDefinition(
        "oblevik_get_version",
        """
            Returns the Oblevik Studio version.
            Use this tool at the start of a session to determine which version of Oblevik you are working with.
            The version is needed to select the correct documentation and understand available features.
        """.trimIndent(),
        schema(properties = emptyArray()),
        true
    )

    /**
     * The version string comes in through the constructor and is written out unchanged under
     * studioVersion.
     */
    override fun execute(arguments: Map<String, Any?>): String =
        mapper.writeValueAsString(mapOf("studioVersion" to studioVersion))
}
