/*
 * Carries out the function use cases over a versioned store: create, update, rename, delete, read
 * at a version or a time, filtered listing, and ZIP export and import. Create, update and import
 * all go through save, which checks tags and argument class names, builds a StudioFunction stamped
 * with the current time and stores it. It then reads back the newest history event, so the result
 * carries the version and author that the store assigned. Reads turn history events into
 * GetFunctionResult. An event with no state marks a deletion, maps to null and ends in
 * FUNCTION_NOT_FOUND. Profile settings supply the default tag added on create and the tag that
 * narrows listings.
 */
package io.oblevik.studio.app.function.usecases

import io.oblevik.studio.app.common.ZipEntries
import io.oblevik.studio.app.common.dto.DeleteElementsResult
import io.oblevik.studio.app.common.dto.ExportFileResult
import io.oblevik.studio.app.common.dto.ImportReport
import io.oblevik.studio.app.common.dto.ImportReport.ReportStatus
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.function.dto.DeleteFunctionsCommand
import io.oblevik.studio.app.function.dto.ExportManyFunctionCommand
import io.oblevik.studio.app.function.dto.FunctionHistoryEvent
import io.oblevik.studio.app.function.dto.FunctionListing
import io.oblevik.studio.app.function.dto.GetFunctionHistoryQuery
import io.oblevik.studio.app.function.dto.GetFunctionListingQuery
import io.oblevik.studio.app.function.dto.GetFunctionQuery
import io.oblevik.studio.app.function.dto.GetFunctionResult
import io.oblevik.studio.app.function.dto.ImportMultipleFunctionsZipCommand
import io.oblevik.studio.app.function.dto.RenameFunctionCommand
import io.oblevik.studio.app.function.dto.SaveFunctionCommand
import io.oblevik.studio.app.profile.out.port.ProfileStore
import io.oblevik.studio.app.tag.TagStore
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.validation.ValidationMessage
import io.oblevik.studio.app.validation.ValidationResult
import io.oblevik.studio.app.worksession.repository.ElementKey
import io.oblevik.studio.app.worksession.repository.HistoryEvent
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.domain.function.StudioFunction
import io.oblevik.studio.domain.function.vo.FunctionCode
import io.oblevik.studio.domain.function.vo.FunctionDescription
import org.springframework.stereotype.Service
import tools.jackson.core.JacksonException
import tools.jackson.databind.ObjectMapper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Script functions, keyed by profile and code. Every change is a new version in the function's
 * history and is recorded in the current user's work session; bodies are stored as plain source.
 */
@Service
class FunctionFacade(
    private val functions: WorkSessionElementRepository<StudioFunction>,
    private val tags: TagStore,
    private val profiles: ProfileStore,
    private val mapper: ObjectMapper,
) {
    /** Creates the function, adding the profile's default tag when it says so. */
    fun createFunction(command: SaveFunctionCommand): GetFunctionResult {
        // Create refuses any code that find still returns for the profile; update and import make
        // no such check.
        if (functions.find(command.profileCode, command.code) != null) throw StudioException(MessageCode.FUNCTION_ALREADY_EXISTS, command.code)
        // The default tag is passed only when addAutomaticallyToNewFunctions is set; otherwise
        // save gets null and adds nothing. Updates never pass it, so an update whose tags omit it
        // drops it.
        return save(command, profiles.defaultTag(command.profileCode)?.takeIf { it.addAutomaticallyToNewFunctions }?.value)
    }

    /** Replaces the whole content of an existing function. */
    fun updateFunction(command: SaveFunctionCommand): GetFunctionResult {
        // Only proves existence; the found state is discarded because the command already holds
        // the whole new content.
        existing(command.profileCode, command.code)
        return save(command)
    }

    /** Deletes all [DeleteFunctionsCommand.codes], or none when one of them is unknown. */
    fun deleteFunctions(command: DeleteFunctionsCommand): DeleteElementsResult {
        // Every code is checked before the first delete, so one unknown code fails the call and
        // nothing is deleted. These two loops must stay in this order.
        command.codes.forEach { existing(command.profileCode, it) }
        command.codes.forEach { functions.delete(command.profileCode, it) }
        return DeleteElementsResult(codes = command.codes)
    }

    /** Gives a function a new code; its history follows it, references to the old code stay as they are. */
    fun renameFunction(command: RenameFunctionCommand): GetFunctionResult {
        // Both codes are looked up in the same profile. Renaming a function onto its own code
        // fails as already existing, because find returns it.
        val function = existing(command.profileCode, command.oldCode)
        if (functions.find(command.profileCode, command.newCode) != null) throw StudioException(MessageCode.FUNCTION_ALREADY_EXISTS, command.newCode)
        // The moved state carries the new code and a fresh lastUpdate, so the stored function's
        // own code matches its new key.
        functions.move(
            ElementKey(command.profileCode, command.oldCode),
            ElementKey(command.profileCode, command.newCode),
            function.copy(code = FunctionCode(command.newCode), lastUpdate = LocalDateTime.now()),
        )
        // Reads back from the new key, so the result shows the version that the move recorded.
        return current(command.profileCode, command.newCode)
    }

    /**
     * When atVersion is set it wins over asOf. An unknown version, an asOf before the first event,
     * or a picked deletion event (whose state is null) all end in FUNCTION_NOT_FOUND.
     */
    fun getFunction(query: GetFunctionQuery): GetFunctionResult {
        val events = functions.history(query.profileCode, query.code)
        val event = when {
            query.atVersion != null -> events.find { it.version == query.atVersion }
            // !isAfter makes the bound inclusive, so an event at exactly asOf is chosen.
            query.asOf != null -> events.lastOrNull { !it.date.isAfter(query.asOf) }
            else -> events.lastOrNull()
        }
        val versions = if (!query.listAllVersions) null else {
            // Deletion events are left out. The list covers the whole history, not only the events
            // up to the picked one.
            val all = events.filter { it.state != null }.map { GetFunctionResult.VersionInfo(it.version, it.date, it.author) }
            // Without pageSize, one page holds every version; coerceAtLeast(1) keeps the size
            // positive for an empty list.
            val size = query.pageSize ?: all.size.coerceAtLeast(1)
            // Example: with 5 versions, pageSize 2 and pageNumber 1, it drops 2 and takes the 3rd
            // and 4th. pageNumber 3 would drop 6, capped to 5, giving an empty page. Multiplying
            // in Long avoids Int overflow.
            all.drop((query.pageNumber ?: 0).toLong().times(size).coerceAtMost(all.size.toLong()).toInt()).take(size)
        }
        return event?.toResult(versions) ?: throw notFound(query.code)
    }

    /** The events of a function, oldest first. */
    fun getFunctionHistory(query: GetFunctionHistoryQuery): List<FunctionHistoryEvent> =
        functions.history(query.profileCode, query.code).ifEmpty { throw notFound(query.code) }
            .map { FunctionHistoryEvent(it.author, it.date, it.operation, it.version, it.toResult()) }

    /** A page of the profile's functions; its default tag may filter them. */
    fun getFunctionListing(query: GetFunctionListingQuery): FunctionListing {
        val filters = query.filters
        // The default tag narrows the listing only when useToFilterFunctions is set; it is then
        // required like any filter tag.
        val tag = profiles.defaultTag(query.profileCode)?.takeIf { it.useToFilterFunctions }?.value
        // Each null filter matches everything. A missing description is matched as empty text, and
        // the lastUpdate bounds are inclusive. modifiedBy compares against the author of the
        // newest history event, which costs one history read per candidate.
        val matching = functions.inProfile(query.profileCode).filter {
            (filters.code == null || it.code.code.contains(filters.code, ignoreCase = true)) &&
                (filters.description == null || it.description?.description.orEmpty().contains(filters.description, ignoreCase = true)) &&
                (filters.types == null || it.type in filters.types) &&
                it.tags.containsAll(filters.tags.orEmpty() + listOfNotNull(tag)) &&
                (filters.modifiedBy == null || functions.history(it.profileCode, it.code.code).last().author == filters.modifiedBy) &&
                (filters.lastUpdateFrom == null || !it.lastUpdate.isBefore(filters.lastUpdateFrom)) &&
                (filters.lastUpdateTo == null || !it.lastUpdate.isAfter(filters.lastUpdateTo))
        }.sortedWith(compareBy({ it.code.code }, { it.profileCode }))
        // The Long offset is capped at the match count before narrowing to Int. Example: 7 matches
        // with page size 5 and page 1 give offset 5, so the page holds the last 2, while the total
        // stays 7.
        val page = matching.drop(query.pageable.offset.coerceAtMost(matching.size.toLong()).toInt()).take(query.pageable.pageSize)
        return FunctionListing(page, matching.size.toLong())
    }

    /** A ZIP with one JSON entry per function, in the form [importMultipleFunctionsZip] reads. */
    fun exportManyFunction(command: ExportManyFunctionCommand): ExportFileResult {
        // Each code is checked before its JSON is written, so one unknown code fails the whole
        // export.
        val entries = command.functionCodes.associate { code ->
            existing(command.profileCode, code)
            "$code.json" to mapper.writeValueAsBytes(current(command.profileCode, code))
        }
        // The archive name carries the current local time, down to the second.
        return ExportFileResult("functions-${LocalDateTime.now().format(FILE_TIME)}.zip", ZipEntries.write(entries))
    }

    /** Creates, or updates, each function of an exported ZIP in the command's profile; one report item per entry. */
    fun importMultipleFunctionsZip(command: ImportMultipleFunctionsZipCommand): ImportReport {
        // When the upload has no original file name, the multipart part name is used instead.
        val entries = ZipEntries.read(command.file.bytes, command.file.originalFilename ?: command.file.name)
        return ImportReport.of(entries.map { (name, content) ->
            val function = try {
                // Each entry is parsed on its own, so one malformed entry does not stop the
                // others.
                mapper.readValue(content, GetFunctionResult::class.java)
            } catch (e: JacksonException) {
                // The error is filed under the entry's file name, because no function code is
                // known yet.
                return@map ImportReport.Item(name, ReportStatus.ERROR, e.originalMessage)
            }
            try {
                // Checked before saving, so the report can tell a created function from an updated
                // one.
                val existed = functions.find(command.profileCode, function.code) != null
                // Only content fields are used. The file's profile, version, lastUpdate and author
                // are ignored: the function lands in the command's profile with a new version, and
                // no default tag is added.
                with(function) { save(SaveFunctionCommand(code, command.profileCode, type, description, body, arguments, tags)) }
                ImportReport.Item(function.code, ReportStatus.INFO, if (existed) "updated" else "created")
            } catch (e: StudioException) {
                // A StudioException marks only this entry as ERROR; entries saved earlier stay
                // saved.
                ImportReport.Item(function.code, ReportStatus.ERROR, e.message.orEmpty())
            }
        })
    }

    /** Checks the caller's tags, then stores the function with them and [defaultTag]. */
    private fun save(command: SaveFunctionCommand, defaultTag: String? = null): GetFunctionResult {
        // Tags are checked before anything is built or stored.
        tags.check(command.tags)
        // Only the first argument whose data type requires a class name but has a null or blank
        // one is reported.
        command.arguments.firstOrNull { it.type.requiresClassName && it.className.isNullOrBlank() }?.let {
            throw BusinessValidationException(
                ValidationResult(listOf(ValidationMessage.error(MessageCode.FUNCTION_ARGUMENT_CLASS_NAME_REQUIRED, it.code, it.type))),
            )
        }
        // The stored tags are the caller's set plus the default tag, if any. A null description
        // stays null rather than becoming an empty FunctionDescription.
        val function = with(command) {
            StudioFunction(
                FunctionCode(code), type, description?.let(::FunctionDescription), body, arguments,
                tags + listOfNotNull(defaultTag), LocalDateTime.now(), profileCode,
            )
        }
        functions.save(command.profileCode, command.code, function)
        // Reading back the newest event gives the version and author that the store assigned, not
        // values built here.
        return current(command.profileCode, command.code)
    }

    private fun existing(profileCode: String?, code: String) = functions.find(profileCode, code) ?: throw notFound(code)

    /**
     * Precondition: the history is non-empty and its newest event holds a state, as it does right
     * after a save or a move; otherwise last() or !! throws.
     */
    private fun current(profileCode: String?, code: String) = functions.history(profileCode, code).last().toResult()!!

    private fun notFound(code: String) = StudioException(MessageCode.FUNCTION_NOT_FOUND, code)

    /**
     * Returns null for a deletion event. Version and author come from the event, and everything
     * else comes from the stored state.
     */
    private fun HistoryEvent<StudioFunction>.toResult(versions: List<GetFunctionResult.VersionInfo>? = null) = state?.let {
        GetFunctionResult(
            it.code.code, it.type, it.description?.description, it.body, it.arguments, it.tags, it.profileCode, version,
            it.lastUpdate, author, versions,
        )
    }

    private companion object {
        /**
         * Date and time down to seconds, with digits only apart from the single dash, so names
         * sort by time.
         */
        val FILE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    }
}
