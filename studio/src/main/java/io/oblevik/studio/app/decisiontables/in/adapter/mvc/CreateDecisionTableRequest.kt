/*
 * Request body for creating a decision table, checked by Jakarta Bean Validation through the field
 * annotations and the nested @Valid level lists. toCommand turns it into a
 * CreateDecisionTableCommand that holds a full DecisionTable and leaves aliases out. The facade
 * then validates the table and renumbers its levels and sorts, so the index values sent here only
 * fix the order.
 */
package io.oblevik.studio.app.decisiontables.`in`.adapter.mvc

import io.oblevik.studio.app.decisiontables.dto.CreateDecisionTableCommand
import io.oblevik.studio.domain.decisiontables.DecisionTable
import io.oblevik.studio.domain.decisiontables.InputLevel
import io.oblevik.studio.domain.decisiontables.OutputLevel
import jakarta.validation.Valid
import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.Size

/** A sort as requests carry it; the facade checks its level and direction. */
typealias Sort = io.oblevik.studio.domain.decisiontables.Sort

/** A new table; [aliases] is not stored: an alias names its master itself. */
data class CreateDecisionTableRequest(
    @field:NotBlank @field:Size(max = 255) val code: String,
    @field:NotBlank @field:Size(max = 255) val name: String,
    val description: String?,
    val matchRequired: Boolean,
    val distinct: Boolean,
    val inMemory: Boolean,
    val externalSource: Boolean,
    val useDomainYaml: Boolean,
    @field:Valid val input: CreateDecisionTableInput,
    @field:Valid val output: CreateDecisionTableOutput,
    val alias: Boolean,
    val masterName: String?,
    val aliases: List<String>,
    val userDefinedType: Boolean,
    val tags: Set<String>?,
) {
    /**
     * A null tag set becomes empty; level lists are copied field by field into the domain level
     * types.
     */
    fun toCommand(profileCode: String?) = CreateDecisionTableCommand(
        profileCode,
        DecisionTable(
            code, name, description, matchRequired, distinct, inMemory, externalSource, useDomainYaml, alias, masterName,
            userDefinedType, tags.orEmpty(),
            input.levels.map {
                // A blank matcher becomes null, because DecisionTableStore.checked tests only
                // non-null matchers against the known list and would reject an empty one.
                InputLevel(it.code, it.name, it.type, it.source, it.matcher?.ifBlank { null }, it.index, it.optional, it.union, it.reverseMatcher)
            },
            output.levels.map { OutputLevel(it.code, it.name, it.type, it.index, it.blob, it.array) },
            output.sorts,
        ),
    )

    data class CreateDecisionTableInput(@field:Valid val levels: List<CreateDecisionTableInputLevel>)

    /**
     * Sorts use the domain Sort directly, with no bean constraints; their level and direction are
     * checked when the table is checked.
     */
    data class CreateDecisionTableOutput(@field:Valid val levels: List<CreateDecisionTableOutputLevel>, val sorts: List<Sort>)

    /**
     * reverseMatcher defaults to false, so clients may leave it out; the other fields are
     * required.
     */
    data class CreateDecisionTableInputLevel(
        @field:NotBlank val code: String,
        @field:NotBlank val name: String,
        @field:NotBlank val type: String,
        @field:NotBlank val source: String,
        val matcher: String?,
        val index: Int,
        val optional: Boolean,
        val union: Boolean,
        val reverseMatcher: Boolean = false,
    )

    data class CreateDecisionTableOutputLevel(
        @field:NotBlank val code: String,
        @field:NotBlank val name: String,
        @field:NotBlank val type: String,
        val index: Int,
        val blob: Boolean,
        val array: Boolean,
    )
}
