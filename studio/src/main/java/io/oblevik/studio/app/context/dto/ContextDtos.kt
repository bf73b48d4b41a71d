package io.oblevik.studio.app.context.dto

import io.oblevik.studio.domain.context.ContextType
import java.io.InputStream

data class GetContextTypeListQuery(val profileCode: String)

data class GetContextTypePathsQuery(val profileCode: String)

/** Removes every context type of the profile but the root, whose attributes are emptied. */
data class ClearContextQuery(val profileCode: String)

data class DeleteContextTypeCommand(val name: String, val profileCode: String)

data class ExportContextCommand(val profileCode: String)

/** [inputStream] is the export file's stream; the facade closes it. */
class ImportContextCommand(val inputStream: InputStream, val profileCode: String)

data class CreateContextTypeCommand(val profileCode: String, val type: ContextType)

/** Replaces the type [currentName] by [type], renaming it when the names differ. */
data class UpdateContextTypeCommand(val profileCode: String, val currentName: String, val type: ContextType)

/** An attribute reached from the root type by the dotted [path]. */
data class ContextTypePath(val path: String, val type: String, val multiValue: Boolean)

data class DeleteContextTypeResult(val profileCode: String, val name: String, val deleted: Boolean = true)

data class ClearContextResult(val profileCode: String, val deletedTypes: List<String>)
