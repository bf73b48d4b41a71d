/*
 * Request body for changing the structure of a decision table. Each level carries an action and
 * two codes: code names the level it was (for CREATE, the code checked against the current
 * columns) and newCode the code it is stored under. toCommand folds these into LevelChange values,
 * which the facade's origins step checks against the current table. Sorts arrive in a
 * request-local Sort and are copied field by field into the domain SortRule.
 */
package io.oblevik.studio.app.decisiontables.`in`.adapter.mvc

import io.oblevik.studio.app.decisiontables.dto.LevelChange
import io.oblevik.studio.app.decisiontables.dto.UpdateDecisionTableCommand
import io.oblevik.studio.domain.decisiontables.InputLevel
import io.oblevik.studio.domain.decisiontables.OutputLevel
import io.oblevik.studio.domain.decisiontables.Sort as SortRule
import jakarta.validation.Valid
import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.Size

/**
 * UPDATE maps the level onto a current one by code; CREATE adds a level with no cells to keep.
 */
enum class LevelAction { CREATE, UPDATE }

/**
 * The new structure of a table: levels with [LevelAction.UPDATE] name a current level by `code`
 * (renamed to `newCode`), levels not listed are removed. [aliases] is not stored, and the history
 * keeps the tags each version had ([setTagsInAllVersions] is not applied).
 */
data class UpdateDecisionTableRequest(
    @field:NotBlank @field:Size(max = 255) val name: String,
    val description: String?,
    val matchRequired: Boolean,
    val distinct: Boolean,
    val inMemory: Boolean,
    val externalSource: Boolean,
    val useDomainYaml: Boolean,
    @field:Valid val input: UpdateDecisionTableInput,
    @field:Valid val output: UpdateDecisionTableOutput,
    val alias: Boolean,
    val masterName: String?,
    val aliases: List<String>,
    val userDefinedType: Boolean,
    val tags: Set<String>?,
    val setTagsInAllVersions: Boolean?,
) {
    /**
     * The setTagsInAllVersions argument is never read, and a null tags set passes through, so the
     * facade keeps the current tags.
     */
    fun toCommand(code: String, profileCode: String?, @Suppress("UNUSED_PARAMETER") setTagsInAllVersions: Boolean?) =
        UpdateDecisionTableCommand(
            code, profileCode, name, description, matchRequired, distinct, inMemory, externalSource, useDomainYaml,
            alias, masterName, userDefinedType, tags,
            input.levels.map {
                // Input levels are built with optional set to false; the facade then takes
                // optional from the current level with the old code, so new levels stay false.
                LevelChange(
                    it.code, it.action == LevelAction.CREATE,
                    InputLevel(it.newCode, it.name, it.type, it.source, it.matcher?.ifBlank { null }, it.index, false, it.union, it.reverseMatcher),
                )
            },
            output.levels.map {
                // Output levels carry no optional flag; currentCode is code and the stored level
                // takes newCode.
                LevelChange(it.code, it.action == LevelAction.CREATE, OutputLevel(it.newCode, it.name, it.type, it.index, it.blob, it.array))
            },
            output.sorts.map { SortRule(it.order, it.outputLevelCode, it.orderDirection, it.language, it.sensitive, it.alphanumeric) },
        )

    data class UpdateDecisionTableInput(@field:Valid val levels: List<UpdateDecisionTableInputLevel>)

    data class UpdateDecisionTableOutput(@field:Valid val levels: List<UpdateDecisionTableOutputLevel>, val sorts: List<Sort>)

    data class UpdateDecisionTableInputLevel(
        @field:NotBlank val code: String,
        @field:NotBlank val name: String,
        @field:NotBlank val type: String,
        @field:NotBlank val source: String,
        val matcher: String?,
        val index: Int,
        val reverseMatcher: Boolean,
        val union: Boolean,
        @field:NotBlank val newCode: String,
        val action: LevelAction,
    )

    data class UpdateDecisionTableOutputLevel(
        @field:NotBlank val code: String,
        @field:NotBlank val name: String,
        @field:NotBlank val type: String,
        val index: Int,
        val blob: Boolean,
        val array: Boolean,
        @field:NotBlank val newCode: String,
        val action: LevelAction,
    )

    /**
     * orderDirection is free text here; checking lowercases it and accepts only ascending or
     * descending.
     */
    data class Sort(
        val order: Int,
        val outputLevelCode: String,
        val orderDirection: String,
        val language: String?,
        val sensitive: Boolean,
        val alphanumeric: Boolean,
    )
}
