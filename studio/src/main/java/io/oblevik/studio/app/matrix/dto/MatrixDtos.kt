package io.oblevik.studio.app.matrix.dto

import io.oblevik.studio.app.matrix.usecase.MatrixEntryUpdateAction
import org.springframework.data.domain.Pageable

/**
 * One [page] of the rows whose cells contain the non-null [columns] texts (one slot per column, case
 * ignored); with [customOrder], sorted by the level [sortField] (`desc` in [sortDir] for descending).
 */
data class SearchMatrixQuery(
    val code: String,
    val columns: List<String?>,
    val profileCode: String?,
    val page: Pageable,
    val customOrder: Boolean,
    val sortField: String?,
    val sortDir: String?,
)

/** [Metadata.rowCount] counts every matching row, not only this page's. */
data class SearchMatrixResult(val entries: List<MatrixEntry>, val metadata: Metadata) {
    data class MatrixEntry(val id: Int, val values: List<String?>)

    data class Metadata(val rowCount: Int, val columns: List<String>)
}

data class UpdateMatrixCommand(val code: String, val profileCode: String?, val entries: List<Entry>) {
    data class Entry(val id: Int?, val action: MatrixEntryUpdateAction, val values: List<String?>)
}

data class UpdateMatrixResult(val code: String, val created: List<Int>, val updated: List<Int>, val deleted: List<Int>, val rowCount: Int)
