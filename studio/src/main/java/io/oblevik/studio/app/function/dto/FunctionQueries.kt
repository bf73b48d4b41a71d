package io.oblevik.studio.app.function.dto

import io.oblevik.studio.domain.function.StudioFunction
import io.oblevik.studio.domain.function.StudioFunctionArgument
import io.oblevik.studio.domain.function.vo.FunctionType
import org.springframework.data.domain.Pageable
import org.springframework.web.multipart.MultipartFile
import java.time.LocalDateTime

/**
 * One function: the current state, or the one at [atVersion], or the last one at or before [asOf].
 * [listAllVersions] adds the list of versions, paged by [pageSize] and [pageNumber].
 */
data class GetFunctionQuery(
    val code: String,
    val profileCode: String?,
    val listAllVersions: Boolean = false,
    val asOf: LocalDateTime? = null,
    val atVersion: Int? = null,
    val pageSize: Int? = null,
    val pageNumber: Int? = null,
)

data class GetFunctionHistoryQuery(val code: String, val profileCode: String?)

/** Functions of a profile (all when [profileCode] is null), sorted by code; null filters match all. */
data class GetFunctionListingQuery(val profileCode: String?, val pageable: Pageable, val filters: Filters) {
    /** [code] and [description] match a part ignoring case; a function must carry all [tags]. */
    data class Filters(
        val code: String?,
        val description: String?,
        val types: Set<FunctionType>?,
        val tags: Set<String>?,
        val modifiedBy: String?,
        val lastUpdateFrom: LocalDateTime?,
        val lastUpdateTo: LocalDateTime?,
    )
}

/** One page of functions and the number of all matching ones. */
data class FunctionListing(val entries: List<StudioFunction>, val totalElements: Long)

/** What create and update store: the whole content of a function, with its body as plain source. */
data class SaveFunctionCommand(
    val code: String,
    val profileCode: String?,
    val type: FunctionType,
    val description: String?,
    val body: String,
    val arguments: List<StudioFunctionArgument>,
    val tags: Set<String>,
)

data class DeleteFunctionsCommand(val codes: List<String>, val profileCode: String?)

data class RenameFunctionCommand(val oldCode: String, val newCode: String, val profileCode: String?)

data class ExportManyFunctionCommand(val functionCodes: List<String>, val profileCode: String?)

data class ImportMultipleFunctionsZipCommand(val file: MultipartFile, val profileCode: String?)
