package io.oblevik.studio.app.snapshot.dto

import java.io.InputStream

enum class NameFilterType { INCLUDE_BEGINS_WITH, EXCLUDE_BEGINS_WITH, NONE }

/** Keeps the codes that begin with one of [values] (INCLUDE), or those that begin with none (EXCLUDE); a null type is NONE. */
data class NameFilter(val type: NameFilterType?, val values: Set<String>) {
    fun matches(code: String): Boolean = when (type) {
        NameFilterType.INCLUDE_BEGINS_WITH -> values.any { code.startsWith(it) }
        NameFilterType.EXCLUDE_BEGINS_WITH -> values.none { code.startsWith(it) }
        NameFilterType.NONE, null -> true
    }
}

/** Which elements of a kind go into a snapshot: a null [nameFilter] or empty [tags] keeps all. */
data class ElementSelection(val nameFilter: NameFilter?, val tags: Set<String> = emptySet(), val onlyFromActiveSession: Boolean = false)

/**
 * What to export: domains, profiles and context of the [profileCodes]; functions, decision tables,
 * flows and test cases when their selection is given, from the profile [scope] only or, when it is
 * null, from every profile and none.
 */
data class ExportSnapshotCommand(
    val profileCodes: Set<String>,
    val scope: String?,
    val domains: Boolean,
    val tags: Boolean,
    val profiles: Boolean,
    val context: Boolean,
    val functions: ElementSelection?,
    val decisionTables: ElementSelection?,
    val flows: ElementSelection?,
    val tests: ElementSelection?,
)

/** The facade reads and closes [content] at once; [profileCode] puts the imported elements into that profile. */
class SubmitSnapshotImportCommand(
    val filename: String,
    val size: Long,
    val content: InputStream,
    val profileCode: String?,
    val autoPublish: Boolean,
)

data class GetSnapshotImportJobQuery(val jobId: Int)

enum class AsyncImportJobStatus { QUEUED, RUNNING, DONE, FAILED }

/** An import job; once DONE, [imported] counts what came in by section and [importHistoryId] numbers the import. */
data class AsyncImportJobResult(
    val jobId: Int,
    val status: AsyncImportJobStatus,
    val filename: String,
    val errorMessage: String? = null,
    val importHistoryId: Long? = null,
    val imported: Map<String, Int>? = null,
)
