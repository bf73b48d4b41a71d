/*
 * Lists every flow as a compact summary. execute checks the optional profile code, then asks
 * FlowFacade for a single unfiltered page sized to hold all flows. It maps each returned Flow to a
 * private FlowSummary and serializes that list with the ObjectMapper.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.flow.dto.GetFlowsQuery
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.domain.flow.Flow
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import java.time.LocalDateTime
import org.springframework.data.domain.PageRequest
import tools.jackson.databind.ObjectMapper

/**
 * Returns summaries only. The full definition is left out and must be fetched with
 * oblevik_get_flow.
 */
class OblevikListFlows(private val facade: FlowFacade, private val mapper: ObjectMapper, private val getProfilesPort: GetProfilesPort) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_list_flows",
        description = "List all flows. Returns code, description, tags and last update. " +
            "Use oblevik_get_flow to retrieve full flow definition.",
        inputSchema = schema(
            "profileCode" to strProp("Optional profile code"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        validateProfileCode(arguments.nullOrNotBlank("profileCode"), getProfilesPort)
        val result = facade.getFlows(buildQuery(arguments))
        // Only result.entries is mapped, so no other part of the facade result reaches the
        // response.
        val summaries = result.entries.map { it.toSummary() }
        return mapper.writeValueAsString(summaries)
    }

    /**
     * This is the private shape of each list item, and its five property names become the JSON
     * keys the tool returns.
     */
    private data class FlowSummary(
        val code: String,
        val description: String?,
        val tags: Set<String>?,
        val lastUpdate: LocalDateTime?,
        val profileCode: String?,
    )

    private fun Flow.toSummary() = FlowSummary(
        code = FlowPrefix.withoutPrefix(this.code),
        description = description?.description,
        tags = tags,
        lastUpdate = lastUpdate,
        profileCode = profileCode,
    )

    private fun buildQuery(arguments: Map<String, Any?>): GetFlowsQuery {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        /**
         * Page 0 with size Int.MAX_VALUE asks for one page large enough to hold every row, with
         * GetFlowsQuery.Filters.EMPTY applied.
         */
        val page = PageRequest.of(0, Int.MAX_VALUE)
        return GetFlowsQuery(profileCode, page, GetFlowsQuery.Filters.EMPTY)
    }
}
