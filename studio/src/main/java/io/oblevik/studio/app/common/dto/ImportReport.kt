package io.oblevik.studio.app.common.dto

/** The outcome of an import: INFO when every item went in. */
data class ImportReport(val status: ReportStatus, val items: List<Item>) {
    enum class ReportStatus { INFO, WARNING, ERROR }

    data class Item(val code: String, val status: ReportStatus, val message: String)

    companion object {
        /** The report of [items]: INFO when all are INFO, ERROR when none is, else WARNING. */
        fun of(items: List<Item>) = ImportReport(
            when {
                items.all { it.status == ReportStatus.INFO } -> ReportStatus.INFO
                items.none { it.status == ReportStatus.INFO } -> ReportStatus.ERROR
                else -> ReportStatus.WARNING
            },
            items,
        )
    }
}
