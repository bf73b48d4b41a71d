/*
 * Builds a fixed catalogue of documentation resources when constructed and answers listing and
 * lookup requests against it. Each entry's text is read from the classpath during construction, so
 * every file is loaded once up front. A missing file makes construction fail instead of failing a
 * later read. Listing exposes only the metadata, and reading by exact URI returns the stored text
 * wrapped in a response-shaped map.
 */
package io.oblevik.studio.mcp.resources

class McpResourceRegistry {
    /**
     * Order here is the order list() reports; a duplicate URI would be unreachable through read(),
     * since find returns the first match.
     */
    private val resources = listOf(
        resource("oblevik://docs/getting-started", "Getting Started", "Full walkthrough: build a decision table from zero and wire it into the domain", "getting-started.md"),
        resource("oblevik://docs/overview", "Oblevik Overview", "What is Oblevik BRMS — architecture and core concepts", "overview.md"),
        resource("oblevik://docs/context", "Context (Input Data Model)", "How to define and work with Context types in Oblevik", "context.md"),
        resource("oblevik://docs/domain", "Domain (Business Structure)", "Domain definition and configuration in Oblevik", "domain.md"),
        resource("oblevik://docs/decision-tables", "Decision Tables", "Creating and managing decision tables (also known as parameters)", "decision-tables.md"),
        resource("oblevik://docs/functions", "Functions (Groovy Code)", "Writing Groovy functions in Oblevik with full API reference", "functions.md"),
        resource("oblevik://docs/flows", "Flows (Visual Workflows)", "Visual workflow diagrams in Oblevik", "flows.md"),
        resource("oblevik://docs/testing", "Testing Rules", "Creating and running test cases in Oblevik", "testing.md"),
        resource("oblevik://docs/naming-conventions", "Naming Conventions", "Best practices for naming elements in Oblevik", "naming-conventions.md"),
        resource("oblevik://docs/troubleshooting", "Troubleshooting", "Common errors and solutions in Oblevik", "troubleshooting.md"),
        resource("oblevik://docs/mcp-tools-reference", "MCP Tools Reference", "Complete reference of all available MCP tools", "mcp-tools-reference.md")
    )

    /**
     * Omits content so listing stays cheap; mimeType is always the text/markdown default because
     * resource() never overrides it.
     */
    fun list(): List<Map<String, String>> = resources.map { resource ->
        mapOf(
            "uri" to resource.uri,
            "name" to resource.name,
            "description" to resource.description,
            "mimeType" to resource.mimeType
        )
    }

    /**
     * Returns null for an unknown URI so the caller chooses the error reply.
     */
    fun read(uri: String): Map<String, Any?>? {
        val resource = resources.find { it.uri == uri } ?: return null
        // The text is wrapped as a one-element "contents" list carrying its uri and mimeType, e.g.
        // reading the overview URI yields one entry with its markdown.
        return mapOf(
            "contents" to listOf(
                mapOf(
                    "uri" to resource.uri,
                    "mimeType" to resource.mimeType,
                    "text" to resource.content
                )
            )
        )
    }

    /**
     * Pairs metadata with the named file under /mcp-docs, loading it eagerly.
     */
    private fun resource(
        uri: String,
        name: String,
        description: String,
        file: String
    ): McpResource {
        return McpResource(
            uri = uri,
            name = name,
            description = description,
            content = loadMcpDoc(file)
        )
    }
}
