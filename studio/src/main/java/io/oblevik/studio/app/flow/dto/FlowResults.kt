package io.oblevik.studio.app.flow.dto

import io.oblevik.studio.app.common.dto.ImportReport
import io.oblevik.studio.app.worksession.dto.WorkSessionOperation
import java.time.LocalDateTime

/** Codes without the `{FLOW}` prefix. */
data class RenameFlowResult(val oldCode: String, val newCode: String, val profileCode: String?)

data class FlowHistoryEvent(val version: Int, val author: String, val date: LocalDateTime, val operation: WorkSessionOperation)

/** One item per imported flow, its code with the `{FLOW}` prefix. */
typealias ImportFlowsResult = ImportReport
