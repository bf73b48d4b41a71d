/*
 * Use cases for the decision tables of one scope, either no profile or a given profile. Reads go
 * to the repository shared with DecisionTableStore. Creates, updates and imports pass each table
 * through store.checked, which validates and renumbers it, then through store.save, which stamps
 * the time and the user. saved then wraps the stored table with the current work-session id.
 * Updates rebuild levels and matrix rows from LevelChange pairs through origins, renaming moves
 * the key and repoints aliases, and import and export move tables as JSON entries of a ZIP.
 */
package io.oblevik.studio.app.decisiontables.usecase

import io.oblevik.studio.app.common.ZipEntries
import io.oblevik.studio.app.common.dto.DeleteElementsResult
import io.oblevik.studio.app.common.dto.ExportFileResult
import io.oblevik.studio.app.common.dto.ImportReport
import io.oblevik.studio.app.decisiontables.dto.CreateDecisionTableCommand
import io.oblevik.studio.app.decisiontables.dto.DeleteDecisionTablesCommand
import io.oblevik.studio.app.decisiontables.dto.ExportDecisionTableListQuery
import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableHistoryQuery
import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableHistoryResult
import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableListQuery
import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableQuery
import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableResult
import io.oblevik.studio.app.decisiontables.dto.ImportDecisionTablesCommand
import io.oblevik.studio.app.decisiontables.dto.LevelChange
import io.oblevik.studio.app.decisiontables.dto.OpenDecisionTableCommand
import io.oblevik.studio.app.decisiontables.dto.OpenDecisionTableResult
import io.oblevik.studio.app.decisiontables.dto.RenameDecisionTableCommand
import io.oblevik.studio.app.decisiontables.dto.RenameDecisionTableResult
import io.oblevik.studio.app.decisiontables.dto.SaveDecisionTableResult
import io.oblevik.studio.app.decisiontables.dto.UpdateDecisionTableCommand
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.matrix.dto.SearchMatrixResult.MatrixEntry
import io.oblevik.studio.app.profile.out.port.ProfileStore
import io.oblevik.studio.app.tag.TagStore
import io.oblevik.studio.app.worksession.repository.ElementKey
import io.oblevik.studio.domain.decisiontables.DecisionTable
import io.oblevik.studio.domain.decisiontables.GetDecisionTablesResult
import io.oblevik.studio.domain.decisiontables.MatrixRow
import org.springframework.stereotype.Service
import tools.jackson.core.JacksonException
import tools.jackson.databind.ObjectMapper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Decision tables of one scope: no profile, or the profile given. Every change goes to the repository,
 * so it is recorded in the current user's open work session.
 */
@Service
class DecisionTableFacade(
    private val store: DecisionTableStore,
    private val tags: TagStore,
    private val profiles: ProfileStore,
    private val mapper: ObjectMapper,
) {
    /**
     * The same repository instance as the store's, so writes through either land in the same work
     * session.
     */
    private val repository = store.repository

    /** A page of the scope's tables by code; a profile's default tag may filter them. */
    fun getDecisionTables(query: GetDecisionTableListQuery): GetDecisionTablesResult {
        val filters = query.filters
        // The default tag filters only when the profile's flag asks for it; otherwise, or with no
        // tag, listOfNotNull adds nothing.
        val tag = profiles.defaultTag(query.profileCode)?.takeIf { it.useToFilterDecisionTables }?.value
        // The profile must match exactly: a null profile code lists only the tables without a
        // profile, unlike search, which takes null as all.
        val items = repository.all().filterKeys { it.profileCode == query.profileCode }.values.sortedBy { it.code }.map {
            // The source label depends on the current user's open session: WORK_SESSION when it
            // holds the table, else PUBLISHED.
            val source = if (store.isOpen(query.profileCode, it.code)) "WORK_SESSION" else "PUBLISHED"
            GetDecisionTablesResult.Item(it.code, it.name, it.description, it.tags, it.inputs, it.lastUpdate, it.alias, source)
        }.filter {
            // contains with an empty string is always true, so absent text filters pass; matching
            // ignores case. For example, tags {a} plus the default tag t require both a and t on
            // the table.
            it.code.contains(filters.code.orEmpty(), true) && it.name.contains(filters.name.orEmpty(), true) &&
                it.description.orEmpty().contains(filters.description.orEmpty(), true) &&
                it.tags.containsAll(filters.tags.orEmpty() + listOfNotNull(tag)) &&
                (filters.alias == null || it.alias == filters.alias) && (filters.source == null || it.source.equals(filters.source, true))
        }
        val page = query.pageRequest
        return GetDecisionTablesResult(
            items.drop(page.offset.coerceAtMost(items.size.toLong()).toInt()).take(page.pageSize),
            items.size.toLong(), page.pageNumber, page.pageSize,
        )
    }

    fun getDecisionTable(query: GetDecisionTableQuery): GetDecisionTableResult {
        val table = store.get(query.profileCode, query.code)
        // store.rows gives an alias its master's rows, so an alias shows the master's matrix under
        // its own definition.
        val matrix = if (!query.withMatrix) null else store.rows(query.profileCode, table).let { rows ->
            val size = query.pageSize ?: rows.size
            val offset = ((query.pageNumber ?: 0).toLong() * size).coerceAtMost(rows.size.toLong()).toInt()
            // Cell values are read in the order of this table's columns.
            rows.drop(offset).take(size).map { MatrixEntry(it.id, it.values(table.columns())) }
        }
        return GetDecisionTableResult.of(query.profileCode, table, matrix)
    }

    fun getDecisionTableHistory(query: GetDecisionTableHistoryQuery): GetDecisionTableHistoryResult {
        // An empty history calls store.get only so that it throws not-found for an unknown table;
        // a table that exists but has no events returns an empty list.
        val events = repository.history(query.profileCode, query.code).ifEmpty { store.get(query.profileCode, query.code); emptyList() }
        return GetDecisionTableHistoryResult(
            query.code,
            events.map {
                // A null state, as after a delete, stays null instead of being mapped.
                val state = it.state?.let { table -> GetDecisionTableResult.of(query.profileCode, table) }
                GetDecisionTableHistoryResult.Event(it.version, it.author, it.date, it.operation, state)
            },
        )
    }

    /** A ZIP with one `<code>.json` entry per table: its definition and rows. */
    fun exportDecisionTableList(query: ExportDecisionTableListQuery): ExportFileResult {
        // An empty code set is rejected before any lookup.
        if (query.codes.isEmpty()) invalid(MessageCode.MUST_BE_NOT_NULL, "codes")
        // Each code is looked up first, so one missing table fails the whole export before any ZIP
        // is written.
        val tables = query.codes.map { store.get(query.profileCode, it) }
        // Each entry is named after the table code and holds the whole serialized DecisionTable.
        val content = ZipEntries.write(tables.associate { "${it.code}.json" to mapper.writeValueAsBytes(it) })
        // The timestamp in the file name uses the server's local time.
        return ExportFileResult("decision-tables-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}.zip", content)
    }

    /** Reads back an export: creates the tables of the file, or replaces those of the same code; all or none. */
    fun importDecisionTables(command: ImportDecisionTablesCommand): ImportReport {
        val fileName = command.file.originalFilename ?: command.file.name
        // Entry names are ignored; a malformed entry stops the import with IMPORT_FILE_INVALID
        // before anything is saved. associateBy keeps the last table of a repeated code.
        val read = ZipEntries.read(command.file.bytes, fileName).values.map {
            try {
                mapper.readValue(it, DecisionTable::class.java)
            } catch (e: JacksonException) {
                throw StudioException(MessageCode.IMPORT_FILE_INVALID, arrayOf(fileName), e)
            }
        }.associateBy { it.code }
        // All tables are checked before any is saved, and lookups try the file first, so a
        // dictionary or master in the same file resolves before it is stored.
        val tables = read.values.map { store.checked(it) { code -> read[code] ?: repository.find(command.profileCode, code) } }
        return ImportReport.of(
            tables.map {
                // Existence is tested before saving, so the report tells a created table from a
                // replaced one.
                val existed = repository.find(command.profileCode, it.code) != null
                store.save(command.profileCode, it)
                ImportReport.Item(it.code, ImportReport.ReportStatus.INFO, if (existed) "updated" else "created")
            },
        )
    }

    /** Creates the table, adding the profile's default tag when it says so. */
    fun createDecisionTable(command: CreateDecisionTableCommand): SaveDecisionTableResult {
        val profileCode = command.profileCode
        val new = command.table
        // A code already taken in the scope is rejected before tags or structure are checked.
        if (repository.find(profileCode, new.code) != null) throw StudioException(MessageCode.DECISION_TABLE_ALREADY_EXISTS, new.code)
        tags.check(new.tags)
        val tag = profiles.defaultTag(profileCode)?.takeIf { it.addAutomaticallyToNewDecisionTables }?.value
        // The default tag joins the given tags only when the profile sets
        // addAutomaticallyToNewDecisionTables.
        return saved(profileCode, store.checked(new.copy(tags = new.tags + listOfNotNull(tag)), store.finder(profileCode)))
    }

    /**
     * Rebuilds the levels from the command and the rows to the new columns: a kept level keeps its
     * cells, a new input level gets `*` (any), a new output level nothing; sorts follow renamed outputs.
     */
    fun updateDecisionTable(command: UpdateDecisionTableCommand): SaveDecisionTableResult {
        val profileCode = command.profileCode
        val current = store.get(profileCode, command.code)
        tags.check(command.tags)
        // Created inputs are checked against every current column, inputs and outputs, while kept
        // inputs must be current inputs.
        val inputs = origins(command.inputs, current.inputs.map { it.code }, current.columns())
        val outputs = origins(command.outputs, current.outputs.map { it.code }, current.columns())
        // origin maps each new level code to its old code, or to null for a created level. For
        // example, B to A when input A is renamed to B, and C to null for a new input C.
        val origin = inputs.associate { (old, level) -> level.code to old } + outputs.associate { (old, level) -> level.code to old }
        val newInputs = inputs.filter { it.first == null }.map { it.second.code }
        // Only kept outputs appear here, mapping the old code to the new one, so sorts on renamed
        // outputs follow them.
        val renamed = outputs.mapNotNull { (old, level) -> old?.let { it to level.code } }.toMap()
        // A null description or tag set keeps the current value. Rows are rebuilt keyed by the new
        // codes: a kept level keeps its old cell, a new input gets "*" and a new output gets null.
        // Cells of levels left out are dropped. For example, row {A:"1", X:"y"}, with A renamed to
        // B, a new input C and X removed, becomes {B:"1", C:"*"}.
        val table = current.copy(
            name = command.name,
            description = command.description ?: current.description,
            matchRequired = command.matchRequired,
            distinct = command.distinct,
            inMemory = command.inMemory,
            externalSource = command.externalSource,
            useDomainYaml = command.useDomainYaml,
            alias = command.alias,
            masterName = command.masterName,
            userDefinedType = command.userDefinedType,
            tags = command.tags ?: current.tags,
            inputs = inputs.map { (old, level) -> level.copy(optional = current.inputs.find { it.code == old }?.optional ?: false) },
            outputs = outputs.map { it.second },
            sorts = command.sorts.map { it.copy(outputLevelCode = renamed[it.outputLevelCode] ?: it.outputLevelCode) },
            rows = current.rows.map { row ->
                MatrixRow(row.id, origin.mapValues { (code, old) -> if (old != null) row.cells[old] else "*".takeIf { code in newInputs } })
            },
        )
        // Checking runs on the rebuilt table, so kept cells must fit any changed level type, or
        // the whole update is rejected.
        return saved(profileCode, store.checked(table, store.finder(profileCode)))
    }

    /** Puts the table into the current user's open work session, once. */
    fun openDecisionTable(command: OpenDecisionTableCommand): OpenDecisionTableResult {
        val table = store.get(command.profileCode, command.code)
        val alreadyOpen = store.isOpen(command.profileCode, command.code)
        // Opening saves the table unchanged through the repository, not store.save, so lastUpdate
        // and lastUpdateBy stay as they were.
        if (!alreadyOpen) repository.save(command.profileCode, command.code, table)
        return OpenDecisionTableResult(
            command.code, command.profileCode, store.sessionId(), alreadyOpen, GetDecisionTableResult.of(command.profileCode, table),
        )
    }

    /** Changes the code (the history follows); its aliases follow too, other references stay. */
    fun renameDecisionTable(command: RenameDecisionTableCommand): RenameDecisionTableResult {
        // The destructuring follows the order of the command's constructor: old code, new code,
        // profile.
        val (oldCode, newCode, profileCode) = command
        val table = store.get(profileCode, oldCode)
        if (repository.find(profileCode, newCode) != null) throw StudioException(MessageCode.DECISION_TABLE_ALREADY_EXISTS, newCode)
        // The moved copy is stamped but not checked; the code must already be free in the scope.
        repository.move(ElementKey(profileCode, oldCode), ElementKey(profileCode, newCode), store.stamped(table.copy(code = newCode)))
        // Runs after the move, so each alias of the same profile naming the old code is saved with
        // the new master; tables in other profiles keep their references.
        repository.all().filter { (key, it) -> key.profileCode == profileCode && it.alias && it.masterName == oldCode }
            .values.forEach { store.save(profileCode, it.copy(masterName = newCode)) }
        return RenameDecisionTableResult(oldCode, newCode, profileCode)
    }

    /** Deletes every table given, or none when one is missing. */
    fun deleteDecisionTables(command: DeleteDecisionTablesCommand): DeleteElementsResult {
        // Every code is looked up before any delete, so one missing table throws and none are
        // deleted.
        command.codes.forEach { store.get(command.profileCode, it) }
        command.codes.forEach { repository.delete(command.profileCode, it) }
        return DeleteElementsResult(codes = command.codes.toList())
    }

    /** Pairs each level of [changes] with the code it had ([currentCodes]), or null when created. */
    private fun <T> origins(changes: List<LevelChange<T>>, currentCodes: List<String>, allCodes: List<String>): List<Pair<String?, T>> =
        changes.map {
            // A created level's code must not match any current column, and a kept level must
            // exist among the current levels of its own kind, so an input cannot be kept as an
            // output.
            if (it.create && it.currentCode in allCodes) invalid(MessageCode.DECISION_TABLE_LEVEL_ALREADY_EXISTS, it.currentCode)
            if (!it.create && it.currentCode !in currentCodes) invalid(MessageCode.DECISION_TABLE_LEVEL_NOT_FOUND, it.currentCode)
            (if (it.create) null else it.currentCode) to it.level
        }

    /**
     * Returns the stored, stamped table, not the argument, so the result shows the new lastUpdate
     * and lastUpdateBy.
     */
    private fun saved(profileCode: String?, table: DecisionTable): SaveDecisionTableResult {
        val stored = store.save(profileCode, table)
        return SaveDecisionTableResult(store.sessionId(), GetDecisionTableResult.of(profileCode, stored))
    }
}
