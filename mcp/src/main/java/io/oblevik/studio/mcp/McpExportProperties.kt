/*
 * Binds oblevik.studio.mcp.export.dir, falling back to a workspace folder under the JVM temp
 * directory.
 */
package io.oblevik.studio.mcp

import java.io.File
import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * The default applies only when the property is unset.
 */
@ConfigurationProperties(prefix = "oblevik.studio.mcp.export")
data class McpExportProperties(
    val dir: String = defaultExportDir()
)

/**
 * Example: with tmpdir /tmp this gives /tmp/oblevik-mcp-workspace.
 */
private fun defaultExportDir(): String =
    System.getProperty("java.io.tmpdir") + File.separator + "oblevik-mcp-workspace"
