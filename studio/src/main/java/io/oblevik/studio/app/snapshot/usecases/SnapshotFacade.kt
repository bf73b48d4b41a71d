/*
 * Builds snapshot ZIPs and imports them in the background. Export collects JSON entries in a fixed
 * order: the manifest, tags, profiles, each chosen profile's context, definition and
 * configuration, then the selected decision tables, functions and flows, then test cases. Each
 * element kind is exported through its own facade's ZIP, and the entries are placed under
 * folder/profile. On submit, the upload is read into memory and a QUEUED job is stored in the
 * shared jobs map. The job is then handed to a single thread that runs it under security.runAs
 * with the submitting user. The run sets the job to RUNNING, then DONE or FAILED, and
 * getSnapshotImportJob reads the latest state. Import checks the manifest and all profile
 * references before it changes anything.
 */
package io.oblevik.studio.app.snapshot.usecases

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.common.ZipEntries
import io.oblevik.studio.app.common.dto.ExportFileResult
import io.oblevik.studio.app.common.dto.ImportReport
import io.oblevik.studio.app.context.dto.ExportContextCommand
import io.oblevik.studio.app.context.dto.ImportContextCommand
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.decisiontables.dto.ExportDecisionTableListQuery
import io.oblevik.studio.app.decisiontables.dto.ImportDecisionTablesCommand
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.domainconfiguration.dto.ExportDomainConfigurationQuery
import io.oblevik.studio.app.domainconfiguration.dto.ImportDomainConfigurationCommand
import io.oblevik.studio.app.errorhandling.LocalizedMessageFactory
import io.oblevik.studio.app.flow.dto.ExportFlowsCommand
import io.oblevik.studio.app.flow.dto.ImportFlowsCommand
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.function.dto.ExportManyFunctionCommand
import io.oblevik.studio.app.function.dto.ImportMultipleFunctionsZipCommand
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.hdomain.dto.ExportDomainDefinitionQuery
import io.oblevik.studio.app.hdomain.dto.ImportDomainDefinitionCommand
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.profile.ProfileFacade
import io.oblevik.studio.app.profile.out.port.ProfileStore
import io.oblevik.studio.app.security.RequestSecurityProvider
import io.oblevik.studio.app.snapshot.dto.AsyncImportJobResult
import io.oblevik.studio.app.snapshot.dto.AsyncImportJobStatus
import io.oblevik.studio.app.snapshot.dto.ElementSelection
import io.oblevik.studio.app.snapshot.dto.ExportSnapshotCommand
import io.oblevik.studio.app.snapshot.dto.GetSnapshotImportJobQuery
import io.oblevik.studio.app.snapshot.dto.SubmitSnapshotImportCommand
import io.oblevik.studio.app.tag.TagStore
import io.oblevik.studio.app.test.dto.CreateTestCaseCommand
import io.oblevik.studio.app.test.dto.GetTestCaseListQuery
import io.oblevik.studio.app.test.dto.GetTestCaseQuery
import io.oblevik.studio.app.test.dto.TestCaseCommand
import io.oblevik.studio.app.test.dto.UpdateTestCaseCommand
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.worksession.repository.ElementKey
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.decisiontables.DecisionTable
import io.oblevik.studio.domain.flow.Flow
import io.oblevik.studio.domain.function.StudioFunction
import io.oblevik.studio.domain.profile.Profile
import org.springframework.context.i18n.LocaleContextHolder
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile
import tools.jackson.databind.ObjectMapper
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * A kind of element a snapshot carries under [folder]/<profile or `none`>/, in the ZIP form of its
 * own export and import: [elements] gives each stored one with its tags, [type] its work-session type.
 */
private class Kind(
    val folder: String,
    val type: ElementType?,
    val elements: () -> Map<ElementKey, Set<String>>,
    val export: (List<String>, String?) -> ByteArray,
    val import: (MultipartFile, String?) -> ImportReport,
)

/** A ZIP built in memory, handed to the imports of the element kinds. */
private class ZipMultipartFile(private val bytes: ByteArray, private val name: String) : MultipartFile {
    /**
     * The name and the original filename are the same value, so an import reads the same name
     * either way.
     */
    override fun getName() = name
    override fun getOriginalFilename() = name
    override fun getContentType() = "application/zip"
    override fun isEmpty() = bytes.isEmpty()
    override fun getSize() = bytes.size.toLong()
    /**
     * Returns the held array itself; each call to getInputStream opens a fresh stream over that
     * array.
     */
    override fun getBytes() = bytes
    override fun getInputStream(): InputStream = ByteArrayInputStream(bytes)
    /**
     * Writes the bytes to dest, replacing anything the file already holds.
     */
    override fun transferTo(dest: File) = dest.writeBytes(bytes)
}

/**
 * Snapshots: a ZIP of JSON entries holding tags, profiles, context, domain definition and
 * configuration, the chosen elements, each in the form of its own export, and test cases. An import runs as a
 * background job, as the user who submitted it: the elements go through their facades into that
 * user's work session, which `autoPublish` then publishes; profiles, context, domain definition and
 * test cases change at once, as they always do.
 */
@Service
class SnapshotFacade(
    private val profiles: ProfileStore,
    private val profileFacade: ProfileFacade,
    private val tags: TagStore,
    private val workSessions: WorkSessionStore,
    private val security: RequestSecurityProvider,
    private val messages: LocalizedMessageFactory,
    private val contextFacade: ContextFacade,
    private val domainFacade: DomainFacade,
    private val configurationFacade: DomainConfigurationFacade,
    functionFacade: FunctionFacade,
    functions: WorkSessionElementRepository<StudioFunction>,
    decisionTableFacade: DecisionTableFacade,
    decisionTables: WorkSessionElementRepository<DecisionTable>,
    flowFacade: FlowFacade,
    flows: WorkSessionElementRepository<Flow>,
    private val testCaseFacade: TestCaseFacade,
    private val mapper: ObjectMapper,
) {
    /**
     * Maps each job id to the latest state of that job. Every update replaces the whole immutable
     * copy, and no method of this class removes an entry.
     */
    private val jobs = ConcurrentHashMap<Int, AsyncImportJobResult>()
    /**
     * The first call to incrementAndGet returns 1, so job ids start at 1.
     */
    private val jobIds = AtomicInteger()
    /**
     * Advanced only when a job ends DONE, so successful imports are numbered 1, 2, 3 in the order
     * they finish. Failed jobs take no number.
     */
    private val importIds = AtomicLong()
    /**
     * With one worker thread, imports run one at a time in the order they were submitted. It is a
     * daemon thread, so it does not keep the JVM running.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "snapshot-import").apply { isDaemon = true } }

    /**
     * elements maps each stored function's key to its tags. export returns the ZIP bytes of the
     * facade's multi-function export for the given codes within one profile.
     */
    private val functionKind = Kind(
        "functions", ElementType.FUNCTION, { functions.all().mapValues { it.value.tags } },
        { codes, profile -> functionFacade.exportManyFunction(ExportManyFunctionCommand(codes, profile)).content },
        { file, profile -> functionFacade.importMultipleFunctionsZip(ImportMultipleFunctionsZipCommand(file, profile)) },
    )
    private val decisionTableKind = Kind(
        "decision-tables", ElementType.DECISION_TABLE, { decisionTables.all().mapValues { it.value.tags } },
        { codes, profile -> decisionTableFacade.exportDecisionTableList(ExportDecisionTableListQuery(codes.toSet(), profile)).content },
        { file, profile -> decisionTableFacade.importDecisionTables(ImportDecisionTablesCommand(file, profile)) },
    )
    /**
     * Flow tags can be null; orEmpty makes such a flow carry no tags, so a tag selection drops it.
     */
    private val flowKind = Kind(
        "flows", ElementType.FLOW, { flows.all().mapValues { it.value.tags.orEmpty() } },
        { codes, profile -> flowFacade.exportFlows(ExportFlowsCommand(codes, profile)).content },
        { file, profile -> flowFacade.importFlows(ImportFlowsCommand(file, profile)) },
    )
    /**
     * Import walks the kinds in this order, so decision tables come in before functions, and
     * functions before flows.
     */
    private val kinds = listOf(decisionTableKind, functionKind, flowKind)

    /** Fails with PROFILE_NOT_FOUND on an unknown profile code. */
    fun export(command: ExportSnapshotCommand): ExportFileResult {
        // Every profile code is resolved before any entry is built. One unknown code therefore
        // fails the export with no partial output.
        val chosen = command.profileCodes.map { profiles.find(it) ?: throw StudioException(MessageCode.PROFILE_NOT_FOUND, it) }
        // A linked map keeps insertion order, so the manifest is written first. Import rejects a
        // file whose manifest format differs from FORMAT.
        val entries = linkedMapOf(MANIFEST to mapper.writeValueAsBytes(mapOf("format" to FORMAT)))
        if (command.tags) entries[TAGS] = mapper.writeValueAsBytes(tags.all())
        if (command.profiles) entries[PROFILES] = mapper.writeValueAsBytes(chosen)
        // Entries are named by profile code: for profile ABC, the context goes to
        // context/ABC.json.
        chosen.map { it.code }.forEach {
            if (command.context) entries["$CONTEXT/$it.json"] = contextFacade.exportContext(ExportContextCommand(it)).content
            if (command.domains) {
                // Definition and configuration are both exported under the single domains flag.
                entries["$DEFINITION/$it.json"] = domainFacade.exportDomainDefinition(ExportDomainDefinitionQuery(it)).resource.byteArray
                entries["$CONFIGURATION/$it.json"] = configurationFacade.exportDomainConfiguration(ExportDomainConfigurationQuery(it)).resource.byteArray
            }
        }
        // A null selection leaves that kind out of the snapshot.
        listOf(command.decisionTables to decisionTableKind, command.functions to functionKind, command.flows to flowKind).forEach { (selection, kind) ->
            if (selection != null) entries += exported(kind, selection, command.scope)
        }
        // A test is dropped only when a filter is present and returns false. With no name filter,
        // `!= false` holds for every name, so every test is kept.
        command.tests?.let { selection ->
            testCaseFacade.getTestCaseList(GetTestCaseListQuery()).map { it.name }.filter { selection.nameFilter?.matches(it) != false }.forEach {
                val case = testCaseFacade.getTestCase(GetTestCaseQuery(it))
                // Each test is rebuilt as a CreateTestCaseCommand with its value objects unwrapped
                // to plain values. Import reads each entry back into that same class.
                val content = CreateTestCaseCommand(
                    case.name, case.elements.map { e -> TestCaseCommand.Element(e.code, e.type, e.expectedResult.value) },
                    case.arguments.map { a -> TestCaseCommand.Argument(a.code, a.type.value, a.value, a.description) }, case.columnDelimiter,
                )
                entries["$TESTS/$it.json"] = mapper.writeValueAsBytes(content)
            }
        }
        // The file name carries the local server time in the form yyyyMMdd-HHmmss.
        return ExportFileResult("snapshot-${LocalDateTime.now().format(FILE_TIME)}.zip", ZipEntries.write(entries))
    }

    /** Reads the file at once and queues its import; the job runs as the current user. */
    fun submitSnapshotImport(command: SubmitSnapshotImportCommand): AsyncImportJobResult {
        // The job gets its own copy of the bytes, and `use` closes the stream even when reading
        // fails.
        val content = command.content.use { it.readBytes() }
        // The user and the locale are captured here on the request thread. The worker thread then
        // uses them through runAs and describe.
        val user = workSessions.currentUser()
        val locale = LocaleContextHolder.getLocale()
        val job = AsyncImportJobResult(jobIds.incrementAndGet(), AsyncImportJobStatus.QUEUED, command.filename)
        // The job is stored before it is queued, so a poll made right after submit finds it.
        jobs[job.jobId] = job
        executor.execute { security.runAs(user) { run(job, content, command, locale) } }
        return job
    }

    /**
     * An unknown id fails with SNAPSHOT_IMPORT_JOB_NOT_FOUND.
     */
    fun getSnapshotImportJob(query: GetSnapshotImportJobQuery): AsyncImportJobResult =
        jobs[query.jobId] ?: throw StudioException(MessageCode.SNAPSHOT_IMPORT_JOB_NOT_FOUND, query.jobId)

    private fun run(job: AsyncImportJobResult, content: ByteArray, command: SubmitSnapshotImportCommand, locale: Locale) {
        jobs[job.jobId] = job.copy(status = AsyncImportJobStatus.RUNNING)
        // Any exception, including one thrown by publishing, ends the job as FAILED with a
        // localized message. Sections imported before the failure are not undone by this method.
        jobs[job.jobId] = try {
            val imported = import(content, command)
            // Only publishes when a work session is open; when openSession gives null, nothing is
            // published.
            if (command.autoPublish) workSessions.openSession()?.let(workSessions::publish)
            // Only a DONE job gets an import number and the per-section counts.
            job.copy(status = AsyncImportJobStatus.DONE, importHistoryId = importIds.incrementAndGet(), imported = imported)
        } catch (e: Exception) {
            job.copy(status = AsyncImportJobStatus.FAILED, errorMessage = describe(e, locale))
        }
    }

    /** The entries of the [kind]'s selected elements: of the profile [scope] only, or of every scope when it is null. */
    private fun exported(kind: Kind, selection: ElementSelection, scope: String?): Map<String, ByteArray> {
        // The keys of this kind in the open work session; the set is empty when no session is
        // open.
        val active = workSessions.openSession()?.entries.orEmpty().filter { it.type == kind.type }.map { it.key }.toSet()
        // Keeps a key only when all four tests pass. Its profile must equal the scope, or the
        // scope is null. Its name filter is applied to the code after FlowPrefix.withoutPrefix. At
        // least one tag must match when tags are given. It must be in the active session when
        // onlyFromActiveSession is set. The kept codes are exported once per profile, and each
        // entry is renamed. For example, x.json of a function in no profile becomes
        // functions/none/x.json.
        return kind.elements().filter { (key, elementTags) ->
            (scope == null || key.profileCode == scope) && selection.nameFilter?.matches(FlowPrefix.withoutPrefix(key.code)) != false &&
                (selection.tags.isEmpty() || elementTags.any { it in selection.tags }) && (!selection.onlyFromActiveSession || key in active)
        }.keys.groupBy({ it.profileCode }, { it.code }).flatMap { (profile, codes) ->
            ZipEntries.read(kind.export(codes, profile), kind.folder).map { (name, bytes) -> "${kind.folder}/${profile ?: NONE}/$name" to bytes }
        }.toMap()
    }

    /**
     * Imports every section, checking first that each profile it names exists or comes with it.
     * Domain definitions go in before any element, as they refuse to change while a work session is
     * open; one equal to the current definition is left alone.
     */
    private fun import(content: ByteArray, command: SubmitSnapshotImportCommand): Map<String, Int> {
        // Gives the ZIP as a map from entry name to bytes.
        val entries = ZipEntries.read(content, command.filename)
        // A missing manifest, unreadable JSON or missing format gives null, which fails the check
        // below with IMPORT_FILE_INVALID.
        val manifest = entries[MANIFEST]?.let { runCatching { mapper.readTree(it)["format"]?.asString() }.getOrNull() }
        if (manifest != FORMAT) throw StudioException(MessageCode.IMPORT_FILE_INVALID, command.filename)
        val newProfiles = entries[PROFILES]?.let { mapper.readValue(it, Array<Profile>::class.java).toList() }.orEmpty()
        // Takes the second path segment without `.json`. Both context/ABC.json and
        // functions/ABC/x.json give ABC, and functions/none/x.json gives none.
        fun scopes(folder: String) = entries.keys.filter { it.startsWith("$folder/") }.map { it.split('/')[1].removeSuffix(".json") }.toSet()
        // When the command names a profile, every element goes there, so the element folders'
        // scopes need no check. The none scope is never checked. Context, definition and
        // configuration scopes are always checked. The first scope that neither exists nor appears
        // in profiles.json aborts the import before anything changes.
        val elementScopes = if (command.profileCode != null) emptySet() else kinds.flatMap { scopes(it.folder) - NONE }
        (listOf(CONTEXT, DEFINITION, CONFIGURATION).flatMap(::scopes) + elementScopes)
            .firstOrNull { code -> profiles.find(code) == null && newProfiles.none { it.code == code } }
            ?.let { throw StudioException(MessageCode.PROFILE_NOT_FOUND, it) }

        // Counts per section, in the order the sections are applied.
        val imported = linkedMapOf<String, Int>()
        // The count is the number of tags in the file, including tags already known.
        entries[TAGS]?.let { mapper.readValue(it, Array<String>::class.java).toList() }?.let { tags.add(it); imported["tags"] = it.size }
        // Each listed profile is created or updated before the sections that name it are imported.
        newProfiles.forEach { if (profiles.find(it.code) == null) profileFacade.create(it) else profileFacade.update(it) }
        if (newProfiles.isNotEmpty()) imported["profiles"] = newProfiles.size
        // For each scope of the folder, imports the entry folder/scope.json and adds its report's
        // item count under the folder's name.
        fun files(folder: String, import: (String, InputStream) -> ImportReport) = scopes(folder).forEach { profile ->
            imported.merge(folder, import(profile, ByteArrayInputStream(entries.getValue("$folder/$profile.json"))).items.size, Int::plus)
        }
        files(CONTEXT) { profile, stream -> contextFacade.importContext(ImportContextCommand(stream, profile)) }
        // The stored definition is exported and compared byte for byte with the entry. When they
        // are equal, the import is skipped and an empty report is counted. Any other difference,
        // even in formatting, triggers the import.
        files(DEFINITION) { profile, stream ->
            val current = domainFacade.exportDomainDefinition(ExportDomainDefinitionQuery(profile)).resource.byteArray
            if (current.contentEquals(entries.getValue("$DEFINITION/$profile.json"))) ImportReport.of(emptyList())
            else domainFacade.importDomainDefinition(ImportDomainDefinitionCommand(stream, profile))
        }
        files(CONFIGURATION) { profile, stream -> configurationFacade.importDomainConfiguration(ImportDomainConfigurationCommand(stream, profile)) }
        // Each kind is imported once per scope folder.
        kinds.forEach { kind ->
            scopes(kind.folder).forEach { scope ->
                val prefix = "${kind.folder}/$scope/"
                // Rebuilds a ZIP from this scope's entries with the folder/scope prefix stripped.
                // The kind's import then gets the same layout its own export wrote.
                val zip = ZipEntries.write(entries.filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) })
                // The command's profile wins over the folder. Otherwise the folder names the
                // profile, and none means no profile.
                val report = kind.import(ZipMultipartFile(zip, "${kind.folder}.zip"), command.profileCode ?: scope.takeUnless { it == NONE })
                // The first ERROR item aborts the whole job. Later scopes, later kinds and the
                // test cases are then not imported.
                report.items.firstOrNull { it.status == ImportReport.ReportStatus.ERROR }
                    ?.let { throw StudioException(MessageCode.SNAPSHOT_ELEMENT_NOT_IMPORTED, it.code, it.message) }
                imported.merge(kind.folder, report.items.size, Int::plus)
            }
        }
        // Existing names are read once, before any test is written.
        val existing = testCaseFacade.getTestCaseList(GetTestCaseListQuery()).map { it.name }.toSet()
        // A test whose name already exists has its content replaced by an update; any other test
        // is created. Each test entry counts as 1.
        entries.filterKeys { it.startsWith("$TESTS/") }.values.map { mapper.readValue(it, CreateTestCaseCommand::class.java) }.forEach {
            if (it.name in existing) testCaseFacade.updateTestCase(UpdateTestCaseCommand(it.name, it.elements, it.arguments, it.columnDelimiter))
            else testCaseFacade.createTestCase(it)
            imported.merge(TESTS, 1, Int::plus)
        }
        return imported
    }

    /**
     * Validation messages are localized and joined by spaces. A StudioException is localized by
     * its code. Any other exception gives its message, or its class name when it has none.
     */
    private fun describe(e: Exception, locale: Locale): String = when (e) {
        is BusinessValidationException -> e.validationMessages().joinToString(" ") { messages.create(it.code, it.parameters, locale) }
        is StudioException -> messages.create(e.messageCode, e.parameters, locale)
        else -> e.message ?: e.javaClass.simpleName
    }

    private companion object {
        /**
         * The manifest's format value that an import requires.
         */
        const val FORMAT = "oblevik-snapshot"
        const val MANIFEST = "snapshot.json"
        const val TAGS = "tags.json"
        const val PROFILES = "profiles.json"
        const val CONTEXT = "context"
        const val DEFINITION = "domain-definition"
        const val CONFIGURATION = "domain-configuration"
        const val TESTS = "tests"

        /** The folder of elements in no profile; profile codes are upper case. */
        const val NONE = "none"
        /**
         * Used for export file names, as in snapshot-yyyyMMdd-HHmmss.zip.
         */
        val FILE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    }
}
