/*
 * The three edits a matrix update entry applies to a row.
 */
package io.oblevik.studio.app.matrix.usecase

enum class MatrixEntryUpdateAction { CREATE, UPDATE, DELETE }
