/*
 * Request body of a matrix update. It is validated before becoming an UpdateMatrixCommand.
 */
package io.oblevik.studio.app.matrix.`in`.adapter.mvc

import io.oblevik.studio.app.matrix.dto.UpdateMatrixCommand
import io.oblevik.studio.app.matrix.usecase.MatrixEntryUpdateAction
import jakarta.validation.Valid
import jakarta.validation.constraints.AssertTrue
import jakarta.validation.constraints.NotEmpty

data class UpdateMatrixRequest(@field:Valid @field:NotEmpty val entries: List<MatrixEntryUpdateRequest>) {
    /**
     * The profile and table codes come from the caller, not from the body.
     */
    fun toCommand(profileCode: String?, code: String) =
        UpdateMatrixCommand(code, profileCode, entries.map { UpdateMatrixCommand.Entry(it.id, it.action, it.values) })

    data class MatrixEntryUpdateRequest(val id: Int?, val action: MatrixEntryUpdateAction, val values: List<String?>) {
        // This holds only when a CREATE entry has no id and an UPDATE or DELETE entry has one. For
        // example, CREATE with id 5 fails.
        @get:AssertTrue(message = "id is required for UPDATE and DELETE and must be omitted for CREATE")
        val idMatchesAction: Boolean get() = (id == null) == (action == MatrixEntryUpdateAction.CREATE)
    }
}
