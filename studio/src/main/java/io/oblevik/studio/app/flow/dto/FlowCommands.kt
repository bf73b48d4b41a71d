package io.oblevik.studio.app.flow.dto

import io.oblevik.studio.domain.flow.FlowBody
import org.springframework.web.multipart.MultipartFile

/** Flow codes in commands may come with or without the `{FLOW}` prefix; the facade adds it. */
data class CreateFlowCommand(val code: String, val description: String?, val body: FlowBody, val tags: Set<String>?, val profileCode: String?)

/** A null [description], [body] or [tags] leaves that part as it is. */
data class UpdateFlowCommand(val code: String, val description: String?, val body: FlowBody?, val tags: Set<String>?, val profileCode: String?)

data class RenameFlowCommand(val oldCode: String, val newCode: String, val profileCode: String?)

data class DeleteFlowsCommand(val codes: List<String>, val profileCode: String?)

data class ExportFlowsCommand(val codes: List<String>, val profileCode: String?)

/** A ZIP written by the export, imported into [profileCode]. */
data class ImportFlowsCommand(val zipFile: MultipartFile, val profileCode: String?)
