/*
 * Returns one page of a decision table's matrix to an MCP client as a JSON string. execute checks
 * the code, the optional profile code and the filters, then loads the table so filter keys can be
 * checked against its level codes. It turns the paging arguments into a PageRequest, searches
 * through MatrixFacade and serializes a map. The map holds the column codes and row-count metadata
 * and, unless metadataOnly is set, the rows and an optional hint. page clamps the page size, while
 * pageSizeCapped reads the raw argument again, so both must keep using the same limit for the
 * capped hint to match the rows returned.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableQuery
import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableResult
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.matrix.MatrixColumnFilters
import io.oblevik.studio.app.matrix.MatrixFacade
import io.oblevik.studio.app.matrix.dto.SearchMatrixQuery
import io.oblevik.studio.app.matrix.dto.SearchMatrixResult
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.validation.ValidationMessage
import io.oblevik.studio.app.validation.ValidationResult
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.intOrNull
import io.oblevik.studio.mcp.tools.mapOrNull
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.intProp
import io.oblevik.studio.mcp.tools.objProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import org.springframework.data.domain.PageRequest
import tools.jackson.databind.ObjectMapper

/** Page size used when the caller gives none. */
internal const val DEFAULT_MATRIX_PAGE_SIZE = 100

/** The most rows a single page returns. */
internal const val MAX_MATRIX_PAGE_SIZE = 1000

/**
 * Hint for an incomplete page; hint chooses it only when neither the empty-filter case nor the
 * capped-page case applies.
 */
private const val PARTIAL_HINT =
    "This is one page of the matrix. Pass pageNumber to read the remaining pages, " +
        "pageSize to change the page size, or filters to look for specific rows instead."

/** Shown when a pageSize above [MAX_MATRIX_PAGE_SIZE] was asked for and the matrix is not complete. */
private const val PAGE_SIZE_CAPPED_HINT =
    "The requested pageSize exceeds the $MAX_MATRIX_PAGE_SIZE row limit and was capped to it. " +
        "Pass pageNumber to read the remaining pages, or filters to look for specific rows instead."

/** Shown when filters were given and no row matched them. */
private const val EMPTY_FILTER_HINT =
    "No row matches the given filters. A filter matches the stored cell text, never runtime semantics: " +
        "a cell holding '*' (match-any), a between range (e.g. '10 - 20') or a \$f/\$p reference is never " +
        "matched this way, so the table may still return a value for that input at runtime."

/** MCP tool that reads one page of a decision table's matrix, optionally filtered by column. */
internal class OblevikGetDecisionTableMatrix(
    private val decisionTableFacade: DecisionTableFacade,
    private val facade: MatrixFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * Marked readOnly. The description and schema take the page-size constants through string
     * templates, so changing those constants also changes what clients are told.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_get_decision_table_matrix",
        description = "Get decision table (also known as parameter in Oblevik) matrix (data rows). " +
            "Returns rows with id and values. Use row id when updating or deleting existing rows. " +
            "A matrix can hold thousands of rows, so only $DEFAULT_MATRIX_PAGE_SIZE rows are returned at a time, " +
            "up to a hard maximum of $MAX_MATRIX_PAGE_SIZE rows per page even if a larger pageSize is requested; " +
            "the response always states the total row count and whether it is the complete matrix. " +
            "Use filters to look for specific rows instead of paging through everything, pageNumber/pageSize to " +
            "read further pages, and metadataOnly to ask for the row count alone.",
        inputSchema = schema(
            "code" to strProp("Decision table code, e.g. 'demo.motor.coverage.bi.tariff'"),
            "profileCode" to strProp("Optional profile code"),
            "pageSize" to intProp("Optional rows per page (default: $DEFAULT_MATRIX_PAGE_SIZE)"),
            "pageNumber" to intProp("Optional 0-based page number (default: 0)"),
            "filters" to objProp(
                description = "Optional per-column filter: maps a level code (from oblevik_get_decision_table, " +
                    "also returned as 'columns') to text that column must CONTAIN. Works on input and output columns " +
                    "alike. The match is a case-insensitive substring of the stored cell text, so '42' also matches " +
                    "'142'; it is not runtime matching either, so cells holding '*' (match-any), a between range " +
                    "(e.g. '10 - 20') or a \$f/\$p reference never match a concrete value.",
                additionalPropertiesAllowed = true,
            ),
            "metadataOnly" to boolProp("Return the row count only, without any rows (default: false)"),
            required = listOf("code"),
        ),
        readOnly = true,
    )

    /**
     * Argument checks and the profile lookup fail before any table is read, and unknown filter
     * codes fail before the search, so a bad request never reaches searchMatrix.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        val code = arguments.notBlank("code")
        val profileCode = arguments.nullOrNotBlank("profileCode")
        profileCode.validateProfileCode(getProfilesPort)
        val filters = filters(arguments)

        // The table is used three times: to check filter codes, to turn filter keys into query
        // column values and to build the response's column list.
        val table = getDecisionTable(code, profileCode)
        checkFilterCodes(table, filters)

        val metadataOnly = arguments.boolOr("metadataOnly", false)
        val page = page(arguments, metadataOnly)
        // Derived from the raw pageSize argument rather than from page, because page is already
        // clamped and no longer shows that the caller asked for more than the maximum.
        val pageSizeCapped = pageSizeCapped(arguments, metadataOnly)
        val result = facade.searchMatrix(query(code, profileCode, table, filters, page))

        return mapper.writeValueAsString(
            toResponse(table, result, page, metadataOnly, hasFilters = filters.isNotEmpty(), pageSizeCapped),
        )
    }

    private fun getDecisionTable(code: String, profileCode: String?): GetDecisionTableResult =
        decisionTableFacade.getDecisionTable(
            GetDecisionTableQuery(code, profileCode, false, null, null),
        )

    /**
     * In metadataOnly mode any paging arguments are ignored.
     */
    private fun page(arguments: Map<String, Any?>, metadataOnly: Boolean): PageRequest {
        // Only the row count is needed, so a single-row page is enough.
        if (metadataOnly) return PageRequest.of(0, 1)
        // Example: a pageSize of 5000 becomes 1000, 0 or -3 becomes 1, and an absent value gives
        // 100.
        val pageSize = (arguments.intOrNull("pageSize") ?: DEFAULT_MATRIX_PAGE_SIZE)
            .coerceIn(1, MAX_MATRIX_PAGE_SIZE)
        // A negative page number is raised to 0 rather than rejected.
        val pageNumber = (arguments.intOrNull("pageNumber") ?: 0).coerceAtLeast(0)
        return PageRequest.of(pageNumber, pageSize)
    }

    /** True when the requested page size exceeds [MAX_MATRIX_PAGE_SIZE] and is therefore capped by [page]. */
    private fun pageSizeCapped(arguments: Map<String, Any?>, metadataOnly: Boolean): Boolean {
        if (metadataOnly) return false
        // An absent pageSize falls back to 100, which is below the maximum, so only an explicit
        // oversized value gives true.
        val requested = arguments.intOrNull("pageSize") ?: DEFAULT_MATRIX_PAGE_SIZE
        return requested > MAX_MATRIX_PAGE_SIZE
    }

    private fun query(
        code: String,
        profileCode: String?,
        table: GetDecisionTableResult,
        filters: Map<String, String>,
        page: PageRequest,
    ) = SearchMatrixQuery(
        code = code,
        columns = MatrixColumnFilters.toQueryValues(table, filters),
        profileCode = profileCode,
        page = page,
        false,
        null,
        null,
    )

    private fun filters(arguments: Map<String, Any?>): Map<String, String> {
        val raw = arguments.mapOrNull("filters") ?: return emptyMap()
        // Entries with a null value are dropped, and other values become text through toString, so
        // the number 42 becomes the filter "42". A missing filters argument gives an empty map,
        // and hasFilters is then false.
        return raw.mapNotNull { (code, value) -> value?.let { code to it.toString() } }.toMap()
    }

    private fun checkFilterCodes(table: GetDecisionTableResult, filters: Map<String, String>) {
        // Any key that is not a level code of the table stops the call with a validation error.
        // The error lists the unknown keys and every valid level code, each as comma-separated
        // text.
        val unknown = MatrixColumnFilters.unknownCodes(table, filters)
        if (unknown.isEmpty()) return
        throw validationException(
            MessageCode.MATRIX_UNKNOWN_FILTER_LEVEL,
            unknown.joinToString(", "),
            MatrixColumnFilters.levelCodes(table).joinToString(", "),
        )
    }

    /**
     * Wraps a single error-level message in a ValidationResult so that it can be thrown as a
     * BusinessValidationException.
     */
    private fun validationException(messageCode: MessageCode, vararg parameters: Any): BusinessValidationException =
        BusinessValidationException(ValidationResult(listOf(ValidationMessage.error(messageCode, *parameters))))

    private fun toResponse(
        table: GetDecisionTableResult,
        result: SearchMatrixResult,
        page: PageRequest,
        metadataOnly: Boolean,
        hasFilters: Boolean,
        pageSizeCapped: Boolean,
    ): Map<String, Any?> {
        // Without metadata, the returned entries are taken as the whole row count.
        val rowCount = result.metadata?.rowCount ?: result.entries.size
        // Every response has columns and metadata; entries and hint are added only after the
        // metadataOnly return.
        val response: MutableMap<String, Any?> = mutableMapOf(
            "columns" to MatrixColumnFilters.levelCodes(table),
            "metadata" to metadata(rowCount, page, metadataOnly),
        )
        if (metadataOnly) return response
        // Each row is cut down to its id and values; callers pass the id back when they update or
        // delete rows.
        response["entries"] = result.entries.map { entry ->
            mapOf("id" to entry.id, "values" to entry.values)
        }
        // hint is added only when one applies, so a complete page with matching rows has no hint
        // key.
        hint(result, page, hasFilters, rowCount, pageSizeCapped)?.let { response["hint"] = it }
        return response
    }

    private fun metadata(rowCount: Int, page: PageRequest, metadataOnly: Boolean): Map<String, Any?> {
        // In metadataOnly mode the page is the one-row probe built by page. Its number, size and
        // page count would describe that probe rather than the matrix, so they are left out.
        if (metadataOnly) return mapOf("rowCount" to rowCount)
        return mapOf(
            "rowCount" to rowCount,
            "pageNumber" to page.pageNumber,
            "pageSize" to page.pageSize,
            "pageCount" to pageCount(rowCount, page.pageSize),
            "complete" to complete(rowCount, page),
        )
    }

    private fun hint(
        result: SearchMatrixResult,
        page: PageRequest,
        hasFilters: Boolean,
        rowCount: Int,
        pageSizeCapped: Boolean,
    ): String? = when {
        // Order matters: an empty filtered result wins first, then the capped case, then a plain
        // partial page. Example: with 2500 rows and a requested pageSize of 5000, the page holds
        // 1000 rows and is not complete, so the capped hint is chosen. Any pageNumber above 0
        // counts as not complete.
        hasFilters && result.entries.isEmpty() -> EMPTY_FILTER_HINT
        pageSizeCapped && !complete(rowCount, page) -> PAGE_SIZE_CAPPED_HINT
        !complete(rowCount, page) -> PARTIAL_HINT
        else -> null
    }

    /** True when the first page already holds every row. */
    private fun complete(rowCount: Int, page: PageRequest): Boolean =
        page.pageNumber == 0 && rowCount <= page.pageSize

    /** ceil(rowCount / pageSize) in integer arithmetic. */
    private fun pageCount(rowCount: Int, pageSize: Int): Int {
        // Example: 250 rows at size 100 gives (250 + 99) / 100 = 3, and 0 rows gives 0. pageSize
        // is at least 1 here because page clamps it, so the division is never by zero.
        return (rowCount + pageSize - 1) / pageSize
    }
}
