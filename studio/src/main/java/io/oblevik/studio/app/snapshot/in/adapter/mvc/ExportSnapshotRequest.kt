package io.oblevik.studio.app.snapshot.`in`.adapter.mvc

import io.oblevik.studio.app.snapshot.dto.ElementSelection
import io.oblevik.studio.app.snapshot.dto.ExportSnapshotCommand
import io.oblevik.studio.app.snapshot.dto.NameFilter

/** A null element or test configuration leaves that kind out; test packages do not exist here and are not exported. */
data class ExportSnapshotRequest(
    val profileCodes: Set<String>,
    val domains: Boolean,
    val tags: Boolean,
    val functions: ElementConfiguration?,
    val flows: ElementConfiguration?,
    val decisionTables: ElementConfiguration?,
    val profile: ProfileConfiguration?,
    val tests: TestConfiguration?,
    val testPackages: TestConfiguration?,
) {
    data class ElementConfiguration(val nameFilter: NameFilter?, val filterByTags: Set<String>, val onlyFromActiveSession: Boolean) {
        fun toSelection() = ElementSelection(nameFilter, filterByTags, onlyFromActiveSession)
    }

    data class ProfileConfiguration(val withContext: Boolean)

    data class TestConfiguration(val nameFilter: NameFilter?)

    /** [profileCode] selects the scope of functions, decision tables and flows; null or `all` means every scope. */
    fun toCommand(profileCode: String?) = ExportSnapshotCommand(
        profileCodes, profileCode?.takeUnless { it.equals("all", ignoreCase = true) }, domains, tags, profile != null,
        profile?.withContext == true, functions?.toSelection(), decisionTables?.toSelection(), flows?.toSelection(),
        tests?.let { ElementSelection(it.nameFilter) },
    )
}
