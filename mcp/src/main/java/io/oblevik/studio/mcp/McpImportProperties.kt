package io.oblevik.studio.mcp

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Bound from oblevik.studio.mcp.import.dirs; when unset, there are no import directories.
 */
@ConfigurationProperties(prefix = "oblevik.studio.mcp.import")
data class McpImportProperties(
    val dirs: List<String> = emptyList()
)
