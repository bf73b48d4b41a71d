/*
 * Request bodies of the flow endpoints, each turned by toCommand into its command once validation
 * has passed. The path code and the profile come in as arguments, not from the body. Create and
 * update carry their own FlowBody shape, copied field by field into the domain FlowBody imported
 * as Body.
 */
package io.oblevik.studio.app.flow.`in`.adapter.mvc

import io.oblevik.studio.app.flow.dto.CreateFlowCommand
import io.oblevik.studio.app.flow.dto.DeleteFlowsCommand
import io.oblevik.studio.app.flow.dto.ExportFlowsCommand
import io.oblevik.studio.app.flow.dto.RenameFlowCommand
import io.oblevik.studio.app.flow.dto.UpdateFlowCommand
import io.oblevik.studio.domain.flow.FlowArgument
import io.oblevik.studio.domain.flow.FlowNode
import io.oblevik.studio.domain.flow.FlowVariable
import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.NotEmpty
import jakarta.validation.constraints.NotNull
import java.time.LocalDateTime
import io.oblevik.studio.domain.flow.FlowBody as Body

/**
 * The message strings are looked up as MessageCode names when the violation is resolved into a
 * localized error.
 */
data class CreateFlowRequest(
    @field:NotBlank(message = "MUST_BE_NOT_BLANK") val code: String,
    val description: String?,
    @field:NotNull(message = "MUST_BE_NOT_NULL") val body: FlowBody?,
    val tags: Set<String>?,
) {
    /** The body as a client sends it (the shape oblevik_get_flow returns). */
    data class FlowBody(
        val startNodeId: String,
        val arguments: List<FlowArgument> = emptyList(),
        val variables: List<FlowVariable> = emptyList(),
        val nodes: List<FlowNode> = emptyList(),
    )

    /**
     * body!! relies on the NotNull check having rejected a null body first; called with a null
     * body it throws NullPointerException.
     */
    fun toCommand(profileCode: String?) = CreateFlowCommand(
        code, description, body!!.let { Body(it.startNodeId, it.arguments, it.variables, it.nodes) }, tags, profileCode,
    )
}

/** [lastUpdate] is the state the client last read; the MCP tool sends none and it is not checked. */
data class UpdateFlowRequest(val description: String?, val body: FlowBody?, val tags: Set<String>?, val lastUpdate: LocalDateTime? = null) {
    /** The body as a client sends it (the shape oblevik_get_flow returns). */
    data class FlowBody(
        val startNodeId: String,
        val arguments: List<FlowArgument> = emptyList(),
        val variables: List<FlowVariable> = emptyList(),
        val nodes: List<FlowNode> = emptyList(),
    )

    /**
     * code comes from the path; a null body stays null, so the update keeps the stored body.
     */
    fun toCommand(code: String, profileCode: String?) = UpdateFlowCommand(
        code, description, body?.let { Body(it.startNodeId, it.arguments, it.variables, it.nodes) }, tags, profileCode,
    )
}

/**
 * NotBlank rejects an empty or whitespace-only new code before the rename runs.
 */
data class RenameFlowRequest(@field:NotBlank(message = "MUST_BE_NOT_BLANK") val newCode: String) {
    /**
     * oldCode comes from the path and newCode from the body; neither gets the prefix here.
     */
    fun toCommand(oldCode: String, profileCode: String?) = RenameFlowCommand(oldCode, newCode, profileCode)
}

/**
 * NotEmpty rejects both a missing and an empty list of codes.
 */
data class DeleteFlowsRequest(@field:NotEmpty(message = "MUST_BE_NOT_NULL") val codes: List<String>) {
    /**
     * Codes pass on as sent, with or without the prefix.
     */
    fun toCommand(profileCode: String?) = DeleteFlowsCommand(codes, profileCode)
}

/**
 * Same rule as delete: at least one code must be given.
 */
data class ExportFlowsRequest(@field:NotEmpty(message = "MUST_BE_NOT_NULL") val codes: List<String>) {
    /**
     * Codes pass on unchanged; the export looks each one up.
     */
    fun toCommand(profileCode: String?) = ExportFlowsCommand(codes, profileCode)
}
