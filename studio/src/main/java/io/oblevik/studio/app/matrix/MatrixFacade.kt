/*
 * Reads and edits the rows of decision tables through DecisionTableStore. searchMatrix turns each
 * stored row into its cell values in the table's column order. It keeps the rows whose cells
 * contain every given filter text, may sort them by one column, and then cuts out the requested
 * page. updateMatrix first checks that the table is open in a work session and writable. It then
 * applies the entries one after another to a working copy of the row list and saves the table
 * once, after the last entry.
 */
package io.oblevik.studio.app.matrix

import io.oblevik.studio.app.decisiontables.usecase.DecisionTableStore
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.matrix.dto.SearchMatrixQuery
import io.oblevik.studio.app.matrix.dto.SearchMatrixResult
import io.oblevik.studio.app.matrix.dto.SearchMatrixResult.MatrixEntry
import io.oblevik.studio.app.matrix.dto.UpdateMatrixCommand
import io.oblevik.studio.app.matrix.dto.UpdateMatrixResult
import io.oblevik.studio.app.matrix.usecase.MatrixEntryUpdateAction
import io.oblevik.studio.domain.decisiontables.MatrixRow
import org.springframework.stereotype.Service

/** The rows of decision tables, in their stored (matching) order. */
@Service
class MatrixFacade(private val store: DecisionTableStore) {

    fun searchMatrix(query: SearchMatrixQuery): SearchMatrixResult {
        val table = store.get(query.profileCode, query.code)
        val columns = table.columns()
        // Filter slot i is tested against cell i, and a cell past the end of the row counts as
        // null, so a non-null filter there drops the row. Example: for filters [null, "ox"], a row
        // whose cells are ["a", "BOX"] is kept, because case is ignored.
        var rows = store.rows(query.profileCode, table).map { MatrixEntry(it.id, it.values(columns)) }.filter { entry ->
            query.columns.withIndex().all { (i, text) -> text == null || entry.values.getOrNull(i)?.contains(text, true) == true }
        }
        // indexOf gives -1 when sortField is null or not a column, and then no sorting is done, so
        // the stored order stays.
        val sortColumn = columns.indexOf(query.sortField)
        if (query.customOrder && sortColumn >= 0) {
            // Null cells come first in ascending order, and after the reverse below they come
            // last.
            rows = rows.sortedWith(compareBy(nullsFirst()) { it.values[sortColumn] })
            if (query.sortDir?.startsWith("desc", true) == true) rows = rows.reversed()
        }
        // An offset past the last row is clamped to the row count, so the page comes back empty
        // instead of failing, and the clamped value fits in toInt.
        val offset = query.page.offset.coerceAtMost(rows.size.toLong()).toInt()
        return SearchMatrixResult(rows.drop(offset).take(query.page.pageSize), SearchMatrixResult.Metadata(rows.size, columns))
    }

    /**
     * Applies the entries in order, all or none, to a table open in the current user's work session:
     * CREATE appends a row with a new id, UPDATE replaces a row's cells, DELETE removes it. An alias
     * (its rows are its master's) and an externally kept table are read-only.
     */
    fun updateMatrix(command: UpdateMatrixCommand): UpdateMatrixResult {
        val (code, profileCode) = command
        val table = store.get(profileCode, code)
        if (!store.isOpen(profileCode, code)) throw StudioException(MessageCode.MATRIX_TABLE_NOT_OPEN, code)
        if (table.alias || table.externalSource) throw StudioException(MessageCode.MATRIX_READ_ONLY, code)
        val rows = table.rows.toMutableList()
        // New ids start one above the highest existing id, or at 1 for an empty table. Example:
        // with ids 3 and 7, two CREATE entries get 8 and 9.
        var nextId = (rows.maxOfOrNull { it.id } ?: 0) + 1
        // Each action gets its own id list, filled in entry order for the result.
        val done = MatrixEntryUpdateAction.entries.associateWith { mutableListOf<Int>() }
        command.entries.forEachIndexed { i, entry ->
            val index = rows.indexOfFirst { it.id == entry.id }
            if (entry.action != MatrixEntryUpdateAction.CREATE && index < 0) throw StudioException(MessageCode.MATRIX_ROW_NOT_FOUND, entry.id)
            // DELETE values are never checked. The label numbers the entries from 1.
            if (entry.action != MatrixEntryUpdateAction.DELETE) store.checkRow(table, entry.values, "Entry ${i + 1}", store.finder(profileCode))
            // zip stops at the shorter list, so extra values are dropped and missing columns get
            // no cell. For DELETE this row is built only to report its id.
            val row = MatrixRow(entry.id ?: nextId++, table.columns().zip(entry.values).toMap())
            when (entry.action) {
                MatrixEntryUpdateAction.CREATE -> rows += row
                MatrixEntryUpdateAction.UPDATE -> rows[index] = row
                MatrixEntryUpdateAction.DELETE -> rows.removeAt(index)
            }
            done.getValue(entry.action) += row.id
        }
        // Any exception thrown above happens before this single save, so the stored table then
        // keeps its old rows.
        store.save(profileCode, table.copy(rows = rows))
        return UpdateMatrixResult(
            code, done.getValue(MatrixEntryUpdateAction.CREATE), done.getValue(MatrixEntryUpdateAction.UPDATE),
            done.getValue(MatrixEntryUpdateAction.DELETE), rows.size,
        )
    }
}
