package io.oblevik.studio.app.decisiontables.dto

import io.oblevik.studio.domain.decisiontables.DecisionTable
import io.oblevik.studio.domain.decisiontables.InputLevel
import io.oblevik.studio.domain.decisiontables.OutputLevel
import io.oblevik.studio.domain.decisiontables.Sort
import org.springframework.web.multipart.MultipartFile

data class CreateDecisionTableCommand(val profileCode: String?, val table: DecisionTable)

/** The new structure; a null [description] or [tags] keeps the current one. */
data class UpdateDecisionTableCommand(
    val code: String,
    val profileCode: String?,
    val name: String,
    val description: String?,
    val matchRequired: Boolean,
    val distinct: Boolean,
    val inMemory: Boolean,
    val externalSource: Boolean,
    val useDomainYaml: Boolean,
    val alias: Boolean,
    val masterName: String?,
    val userDefinedType: Boolean,
    val tags: Set<String>?,
    val inputs: List<LevelChange<InputLevel>>,
    val outputs: List<LevelChange<OutputLevel>>,
    val sorts: List<Sort>,
)

/** A level of an update: a new one ([create]) or the current level [currentCode], changed to [level]. */
data class LevelChange<T>(val currentCode: String, val create: Boolean, val level: T)

data class OpenDecisionTableCommand(val code: String, val profileCode: String?)

data class RenameDecisionTableCommand(val oldCode: String, val newCode: String, val profileCode: String?)

data class DeleteDecisionTablesCommand(val codes: Set<String>, val profileCode: String?)

data class ImportDecisionTablesCommand(val file: MultipartFile, val profileCode: String?)
