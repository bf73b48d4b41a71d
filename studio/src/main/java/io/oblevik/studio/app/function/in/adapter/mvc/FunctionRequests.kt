/*
 * Web request bodies for the function endpoints, and how they become facade commands and listing
 * filters. Bean-validation annotations reject blank codes and bodies and empty code lists before
 * any conversion. Each toCommand then decodes the Base64 body, turns null tags into an empty set
 * and drops duplicate codes. The profile code, and the function code where one is needed, come in
 * from the caller rather than from the body. Filter type names are resolved here, so an unknown
 * name fails as a validation error before any query runs.
 */
package io.oblevik.studio.app.function.`in`.adapter.mvc

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.function.dto.DeleteFunctionsCommand
import io.oblevik.studio.app.function.dto.ExportManyFunctionCommand
import io.oblevik.studio.app.function.dto.GetFunctionListingQuery
import io.oblevik.studio.app.function.dto.RenameFunctionCommand
import io.oblevik.studio.app.function.dto.SaveFunctionCommand
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.validation.ValidationMessage
import io.oblevik.studio.app.validation.ValidationResult
import io.oblevik.studio.common.util.StringUtils
import io.oblevik.studio.domain.function.StudioFunctionArgument
import io.oblevik.studio.domain.function.vo.FunctionDataType
import io.oblevik.studio.domain.function.vo.FunctionType
import jakarta.validation.Valid
import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.NotEmpty
import java.time.LocalDateTime

/** A new function; [body] is Base64-encoded source. */
data class CreateFunctionRequest(
    @field:NotBlank(message = "MUST_BE_NOT_BLANK") val code: String,
    val type: FunctionType,
    val description: String?,
    @field:NotBlank(message = "MUST_BE_NOT_BLANK") val body: String,
    @field:Valid val arguments: List<StudioFunctionArgumentRequest>,
    val tags: Set<String>?,
) {
    /**
     * Decodes the Base64 body into plain source, so the command and the store only ever hold
     * source; null tags become an empty set.
     */
    fun toCommand(profileCode: String?) = SaveFunctionCommand(
        code, profileCode, type, description, StringUtils.base64Decode(body), arguments.map { it.toArgument() }, tags.orEmpty(),
    )
}

/** An argument; SPECIFIED_CLASS and EXTERNAL_CLASS need a [className] (the facade checks it). */
data class StudioFunctionArgumentRequest(
    @field:NotBlank(message = "MUST_BE_NOT_BLANK") val code: String,
    val type: FunctionDataType,
    val className: String?,
) {
    /**
     * className is passed on as given, even when blank; the facade rejects a missing one only for
     * data types that require it.
     */
    fun toArgument() = StudioFunctionArgument(code, type, className)
}

/**
 * The whole new content of a function (null description and tags clear them); [body] is Base64-encoded
 * source. [setTagsInAllVersions] belongs to the REST form: history here is never rewritten, so it is not read.
 */
data class UpdateFunctionRequest(
    val type: FunctionType,
    val description: String?,
    @field:NotBlank(message = "MUST_BE_NOT_BLANK") val body: String,
    @field:Valid val arguments: List<StudioFunctionArgumentRequest>,
    val tags: Set<String>?,
    val setTagsInAllVersions: Boolean? = null,
) {
    /**
     * The code comes from the caller, not from the body. A null description stays null and so
     * clears it on save. setTagsInAllVersions is not passed on.
     */
    fun toCommand(code: String, profileCode: String?) = SaveFunctionCommand(
        code, profileCode, type, description, StringUtils.base64Decode(body), arguments.map { it.toArgument() }, tags.orEmpty(),
    )
}

data class DeleteFunctionsRequest(@field:NotEmpty(message = "MUST_BE_NOT_NULL") val codes: List<String>) {
    /**
     * distinct keeps first-seen order, so [a, a, b] becomes [a, b] and each function is checked
     * and deleted once.
     */
    fun toCommand(profileCode: String?) = DeleteFunctionsCommand(codes.distinct(), profileCode)
}

data class RenameFunctionRequest(@field:NotBlank(message = "MUST_BE_NOT_BLANK") val newCode: String) {
    /**
     * oldCode is not validated here; the facade fails with FUNCTION_NOT_FOUND when it names no
     * function.
     */
    fun toCommand(oldCode: String, profileCode: String?) = RenameFunctionCommand(oldCode, newCode, profileCode)
}

data class ExportManyFunctionRequest(@field:NotEmpty(message = "MUST_BE_NOT_NULL") val functionCodes: List<String>) {
    /**
     * Duplicates are dropped because the facade keys ZIP entries by file name built from the code,
     * so a repeated code would collapse into one entry.
     */
    fun toCommand(profileCode: String?) = ExportManyFunctionCommand(functionCodes.distinct(), profileCode)
}

/** Listing filters as a client sends them; [types] are FunctionType names in any case. */
data class GetFunctionRequestFilters(
    val code: String?,
    val description: String?,
    val types: Set<String>?,
    val tags: Set<String>?,
    val modifiedBy: String?,
    val lastUpdateFrom: LocalDateTime?,
    val lastUpdateTo: LocalDateTime?,
) {
    /** Fails with MUST_BE_ONE_OF on a type that names no FunctionType. */
    fun toQueryFilters() = GetFunctionListingQuery.Filters(
        code, description, types?.map(::functionType)?.toSet(), tags, modifiedBy, lastUpdateFrom, lastUpdateTo,
    )

    /**
     * The name is trimmed and compared ignoring case. When nothing matches, the error lists every
     * FunctionType name, joined by commas.
     */
    private fun functionType(name: String) = FunctionType.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
        ?: throw BusinessValidationException(
            ValidationResult(listOf(ValidationMessage.error(MessageCode.MUST_BE_ONE_OF, "types", FunctionType.entries.joinToString()))),
        )
}
