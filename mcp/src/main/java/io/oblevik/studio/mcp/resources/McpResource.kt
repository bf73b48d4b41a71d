/*
 * Immutable description and loaded text of one document served as a resource.
 */
package io.oblevik.studio.mcp.resources

data class McpResource(
    val uri: String,
    val name: String,
    val description: String,
    val mimeType: String = "text/markdown",
    val content: String
)
