/*
 * Implements the flow use cases over the work-session repository. Each operation prefixes the
 * incoming code, checks existence through existing or find, and writes through save, which
 * validates the body, stamps lastUpdate and prefixes FLOW action values. Tags are checked before
 * saving. The profile store supplies a default tag for filtering lists and tagging new flows.
 * Import runs each ZIP entry through the same save path and turns failures into report items
 * instead of stopping.
 */
package io.oblevik.studio.app.flow.usecase

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.common.ZipEntries
import io.oblevik.studio.app.common.dto.DeleteElementsResult
import io.oblevik.studio.app.common.dto.ExportFileResult
import io.oblevik.studio.app.common.dto.ImportReport
import io.oblevik.studio.app.errorhandling.LocalizedMessageFactory
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.flow.dto.CreateFlowCommand
import io.oblevik.studio.app.flow.dto.DeleteFlowsCommand
import io.oblevik.studio.app.flow.dto.ExportFlowsCommand
import io.oblevik.studio.app.flow.dto.FlowHistoryEvent
import io.oblevik.studio.app.flow.dto.GetFlowHistoryQuery
import io.oblevik.studio.app.flow.dto.GetFlowQuery
import io.oblevik.studio.app.flow.dto.GetFlowsQuery
import io.oblevik.studio.app.flow.dto.GetFlowsResult
import io.oblevik.studio.app.flow.dto.ImportFlowsCommand
import io.oblevik.studio.app.flow.dto.ImportFlowsResult
import io.oblevik.studio.app.flow.dto.RenameFlowCommand
import io.oblevik.studio.app.flow.dto.RenameFlowResult
import io.oblevik.studio.app.flow.dto.UpdateFlowCommand
import io.oblevik.studio.app.profile.out.port.ProfileStore
import io.oblevik.studio.app.tag.TagStore
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.worksession.repository.ElementKey
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.domain.flow.Flow
import io.oblevik.studio.domain.flow.FlowActionType
import io.oblevik.studio.domain.flow.FlowBody
import io.oblevik.studio.domain.flow.FlowDescription
import org.springframework.context.i18n.LocaleContextHolder
import org.springframework.stereotype.Service
import tools.jackson.core.JacksonException
import tools.jackson.databind.ObjectMapper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Reads and changes flows. Every code that comes in gets the `{FLOW}` prefix, as do FLOW action values in
 * bodies; flows come out as stored, prefixed, while rename and delete results name codes without it.
 */
@Service
class FlowFacade(
    private val flows: WorkSessionElementRepository<Flow>,
    private val tags: TagStore,
    private val profiles: ProfileStore,
    private val mapper: ObjectMapper,
    private val messages: LocalizedMessageFactory,
) {
    /** The profile's flows by code; its default tag may filter them. */
    fun getFlows(query: GetFlowsQuery): GetFlowsResult {
        // The tag is null when the profile has no default tag or does not filter with it, and then
        // every flow passes.
        val tag = profiles.defaultTag(query.profileCode)?.takeIf { it.useToFilterFlows }?.value
        // Paging happens in memory after filtering and sorting; offset 20 with page size 10 yields
        // items 21 to 30 of the sorted list.
        return GetFlowsResult(
            flows.inProfile(query.profileCode).filter { tag == null || tag in it.tags.orEmpty() }.sortedBy { it.code }
                .drop(query.pageable.offset.toInt()).take(query.pageable.pageSize),
        )
    }

    /**
     * The code may come with or without the prefix; a missing flow throws FLOW_NOT_FOUND naming
     * the code without it.
     */
    fun getFlow(query: GetFlowQuery): Flow = existing(query.profileCode, query.code)

    /** The changes of the flow, oldest first; a deleted flow still has its history. */
    fun getFlowHistory(query: GetFlowHistoryQuery): List<FlowHistoryEvent> =
        flows.history(query.profileCode, FlowPrefix.withPrefix(query.code))
            .ifEmpty { throw StudioException(MessageCode.FLOW_NOT_FOUND, FlowPrefix.withoutPrefix(query.code)) }
            .map { FlowHistoryEvent(it.version, it.author, it.date, it.operation) }

    /** Adds the profile's default tag when the profile asks for it on new flows. */
    fun createFlow(command: CreateFlowCommand): Flow {
        // The code is prefixed once, so the existence check and the stored key agree.
        val code = FlowPrefix.withPrefix(command.code)
        if (flows.find(command.profileCode, code) != null) {
            throw StudioException(MessageCode.FLOW_ALREADY_EXISTS, FlowPrefix.withoutPrefix(code))
        }
        // Tags are checked before anything is written.
        tags.check(command.tags)
        val defaultTag = profiles.defaultTag(command.profileCode)?.takeIf { it.addAutomaticallyToNewFlows }?.value
        // An empty union becomes null, so a flow without tags stores null; tags {a} plus default
        // tag b give {a, b}.
        val allTags = (command.tags.orEmpty() + listOfNotNull(defaultTag)).ifEmpty { null }
        // lastUpdate is left null here because save sets it.
        val flow = Flow(code, command.description?.let(::FlowDescription), allTags, null, command.profileCode, command.body)
        return save(flow)
    }

    fun updateFlow(command: UpdateFlowCommand): Flow {
        // existing prefixes the path code, so the copy keeps the stored, prefixed code.
        val flow = existing(command.profileCode, command.code)
        tags.check(command.tags)
        return save(
            flow.copy(
                description = command.description?.let(::FlowDescription) ?: flow.description,
                tags = command.tags ?: flow.tags,
                body = command.body ?: flow.body,
            ),
        )
    }

    /** Changes only the code: references to the old code in other elements stay as they are. */
    fun renameFlow(command: RenameFlowCommand): RenameFlowResult {
        // The old flow must exist and the new code must be free; both checks run before anything
        // moves.
        val flow = existing(command.profileCode, command.oldCode)
        val newCode = FlowPrefix.withPrefix(command.newCode)
        if (flows.find(command.profileCode, newCode) != null) {
            throw StudioException(MessageCode.FLOW_ALREADY_EXISTS, FlowPrefix.withoutPrefix(newCode))
        }
        val key = ElementKey(command.profileCode, newCode)
        // move gets both keys and the renamed copy with a fresh lastUpdate; save is not used, so
        // the body is neither validated again nor prefixed again.
        flows.move(ElementKey(command.profileCode, flow.code), key, flow.copy(code = newCode, lastUpdate = LocalDateTime.now()))
        return RenameFlowResult(FlowPrefix.withoutPrefix(flow.code), FlowPrefix.withoutPrefix(newCode), command.profileCode)
    }

    /** Deletes all the flows, or none when one of them does not exist. */
    fun deleteFlows(command: DeleteFlowsCommand): DeleteElementsResult {
        // All lookups run before any delete, which is what makes a missing code remove nothing.
        val found = command.codes.map { existing(command.profileCode, it) }
        // Each delete uses the found flow's own profileCode and stored, prefixed code.
        found.forEach { flows.delete(it.profileCode, it.code) }
        return DeleteElementsResult(codes = found.map { FlowPrefix.withoutPrefix(it.code) })
    }

    /** A ZIP with one `<code>.json` entry per flow. */
    fun exportFlows(command: ExportFlowsCommand): ExportFileResult {
        // Each entry is named by the code without prefix and holds the stored flow as JSON; a
        // missing code fails the whole export.
        val entries = command.codes.map { existing(command.profileCode, it) }
            .associate { "${FlowPrefix.withoutPrefix(it.code)}.json" to mapper.writeValueAsBytes(it) }
        return ExportFileResult("flows-${LocalDateTime.now().format(FILE_TIME)}.zip", ZipEntries.write(entries))
    }

    /** Creates or replaces each flow of the ZIP in the command's profile, checked as on create. */
    fun importFlows(command: ImportFlowsCommand): ImportFlowsResult {
        val file = command.zipFile
        // The upload's part name is used when it has no original file name.
        val items = ZipEntries.read(file.bytes, file.originalFilename ?: file.name).map { (name, content) ->
            var code = FlowPrefix.withPrefix(name.removeSuffix(".json"))
            try {
                val flow = mapper.readValue(content, Flow::class.java)
                // Once the JSON is parsed, the flow's own code replaces the one from the file
                // name.
                code = FlowPrefix.withPrefix(flow.code)
                tags.check(flow.tags)
                // The profile is set to the command's, and save overwrites any existing flow
                // without an existence check.
                save(flow.copy(code = code, profileCode = command.profileCode))
                ImportReport.Item(code, ImportReport.ReportStatus.INFO, "Imported")
            } catch (e: StudioException) {
                ImportReport.Item(code, ImportReport.ReportStatus.ERROR, describe(e))
            } catch (e: JacksonException) {
                ImportReport.Item(code, ImportReport.ReportStatus.ERROR, e.originalMessage)
            }
        }
        return ImportReport.of(items)
    }

    /**
     * The lookup always uses the prefixed code; the error names the code without the prefix.
     */
    private fun existing(profileCode: String?, code: String): Flow = flows.find(profileCode, FlowPrefix.withPrefix(code))
        ?: throw StudioException(MessageCode.FLOW_NOT_FOUND, FlowPrefix.withoutPrefix(code))

    /** Validates the body, prefixes its FLOW action values and stores the flow as changed now. */
    private fun save(flow: Flow): Flow {
        // Validation runs before any write, so an invalid body leaves the stored flow unchanged.
        FlowBodyValidator.validate(flow.body, flow.profileCode)
        // The body is validated before prefixes are added, and the prefixed copy is what is stored
        // and returned.
        val saved = flow.copy(lastUpdate = LocalDateTime.now(), body = flow.body.withFlowPrefixes())
        flows.save(saved.profileCode, saved.code, saved)
        return saved
    }

    /**
     * Only FLOW actions get the prefix; every other node is returned unchanged.
     */
    private fun FlowBody.withFlowPrefixes() = copy(
        nodes = nodes.map { node ->
            val action = node.action?.takeIf { it.type == FlowActionType.FLOW } ?: return@map node
            node.copy(action = action.copy(value = FlowPrefix.withPrefix(action.value)))
        },
    )

    /**
     * Business validation messages are joined with spaces into one text; any other StudioException
     * gives its single message. Both use the current request locale.
     */
    private fun describe(e: StudioException): String {
        val locale = LocaleContextHolder.getLocale()
        return if (e is BusinessValidationException) {
            e.validationMessages().joinToString(" ") { messages.create(it.code, it.parameters, locale) }
        } else {
            messages.create(e.messageCode, e.parameters, locale)
        }
    }

    private companion object {
        /**
         * The timestamp pattern puts the export time into the ZIP file name.
         */
        val FILE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    }
}
