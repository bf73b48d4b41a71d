/*
 * Builds the MCP server's components as Spring beans when the module is enabled, assembling the
 * protocol handler from the tool registry, resource registry, server instructions and error
 * formatter. The injected ObjectMapper is shared and handed to both the error formatter and the
 * protocol handler, while the export and import properties feed only the workspace bean. Spring
 * orders construction from the bean method parameters, so the locale resolver exists before the
 * formatter, and the registries and formatter exist before the handler.
 */
package io.oblevik.studio.mcp

import io.oblevik.studio.app.errorhandling.LocalizedMessageFactory
import io.oblevik.studio.mcp.protocol.McpErrorFormatter
import io.oblevik.studio.mcp.protocol.McpLocaleResolver
import io.oblevik.studio.mcp.protocol.McpProtocolHandler
import io.oblevik.studio.mcp.resources.McpResourceRegistry
import io.oblevik.studio.mcp.resources.McpServerInstructions
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.ToolRegistry
import io.oblevik.studio.mcp.transport.McpSessionRegistry
import jakarta.validation.Validator
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

/**
 * Skipped entirely unless oblevik.studio.mcp.enabled is true. Bean methods are not proxied, so
 * dependencies arrive as parameters rather than by calling sibling methods.
 */
@ConditionalOnMcpEnabled
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(McpExportProperties::class, McpImportProperties::class)
class McpConfiguration(
    private val mapper: ObjectMapper,
    private val exportProperties: McpExportProperties,
    private val importProperties: McpImportProperties
) {
    /**
     * Built without dependencies; under Spring's default singleton scope, one instance is shared
     * across the context.
     */
    @Bean
    internal fun mcpSessionRegistry(): McpSessionRegistry = McpSessionRegistry()

    @Bean
    internal fun mcpResourceRegistry(): McpResourceRegistry = McpResourceRegistry()

    @Bean
    internal fun mcpServerInstructions(): McpServerInstructions = McpServerInstructions()

    /**
     * Spring gathers every McpTool bean in the context into this one list.
     */
    @Bean
    internal fun toolRegistry(tools: List<McpTool>): ToolRegistry = ToolRegistry(tools)

    @Bean
    internal fun mcpLocaleResolver(): McpLocaleResolver = McpLocaleResolver()

    @Bean
    internal fun mcpRequestValidator(validator: Validator): McpRequestValidator =
        McpRequestValidator(validator)

    /**
     * Messages are localized through the shared factory, with the locale chosen by the resolver
     * bean.
     */
    @Bean
    internal fun mcpErrorFormatter(
        localizedMessageFactory: LocalizedMessageFactory,
        localeResolver: McpLocaleResolver
    ): McpErrorFormatter = McpErrorFormatter(localizedMessageFactory, mapper, localeResolver)

    @Bean
    internal fun mcpProtocolHandler(
        toolRegistry: ToolRegistry,
        resourceRegistry: McpResourceRegistry,
        serverInstructions: McpServerInstructions,
        errorFormatter: McpErrorFormatter
    ): McpProtocolHandler =
        McpProtocolHandler(toolRegistry, resourceRegistry, serverInstructions, mapper, errorFormatter)

    /**
     * The directories come straight from bound properties; unset, this gives a temp-directory
     * subfolder for export and no import directories.
     */
    @Bean
    internal fun mcpWorkspace(): McpWorkspace = McpWorkspace(exportProperties.dir, importProperties.dirs)
}
