/*
 * Delete result: the deleted codes, plus a flag that defaults to true.
 */
package io.oblevik.studio.app.common.dto

data class DeleteElementsResult(val deleted: Boolean = true, val codes: List<String>)
