/*
 * Resolves an element by type and returns its value. Decision tables are matched here row by row,
 * functions run through ScriptFunctions, and flows run through a FlowInterpreter. A domain
 * attribute gives either its literal or the result of evaluating the function, table or flow it
 * names. Flows and domain attributes both call back into evaluate, so evaluations can nest. Every
 * lookup tries the given profile first and then the elements of no profile.
 */
package io.oblevik.studio.app.test.usecases

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableStore
import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.decisiontables.DecisionTable
import io.oblevik.studio.domain.flow.Flow
import io.oblevik.studio.domain.function.StudioFunction
import io.oblevik.studio.domain.hdomain.DomainAttributeValueType
import io.oblevik.studio.domain.test.ResultColumns
import org.springframework.stereotype.Component

/**
 * Evaluates one element against a context (values by code). An element resolves in the profile, else
 * among the elements of no profile.
 */
@Component
class ElementEvaluator(
    private val decisionTables: DecisionTableStore,
    private val functions: WorkSessionElementRepository<StudioFunction>,
    private val domain: DomainConfigurationFacade,
    private val scripts: ScriptFunctions,
    private val flows: WorkSessionElementRepository<Flow>,
) {
    /**
     * The interpreter gets this evaluator so that a flow's action nodes evaluate their elements
     * through evaluate.
     */
    private val interpreter = FlowInterpreter(this)
    /**
     * Matches a trailing selector with no brackets inside; the greedy first group makes "a[b][c]"
     * split into code "a[b]" and selector "c".
     */
    private val selector = Regex("""(.+)\[([^\[\]]+)]""")

    /**
     * The value of element [code] of [type]: a decision table's matched row as [ResultColumns] (or the one
     * output that `code[outputCode]` / `code[index]` selects), a function's return value, a flow's returned
     * variables, or a domain attribute's value, `profileCode:path:attributeName` or `path:attributeName`.
     */
    fun evaluate(type: ElementType, code: String, profileCode: String?, ctx: Map<String, Any?>): Any? =
        when (type) {
            ElementType.DECISION_TABLE -> decisionTable(code, profileCode, ctx)
            ElementType.FUNCTION -> scripts.run(find(functions, type, profileCode, code), ctx)
            // Flows are looked up under their prefixed code; find strips the prefix again for the
            // not-found message.
            ElementType.FLOW -> interpreter.run(find(flows, type, profileCode, FlowPrefix.withPrefix(code)), profileCode, ctx)
            ElementType.DOMAIN -> domainValue(code, profileCode, ctx)
        }

    /**
     * When profileCode is null both lookups use the no-profile key. A profile element shadows a
     * no-profile one with the same code.
     */
    private fun <T : Any> find(repository: WorkSessionElementRepository<T>, type: ElementType, profileCode: String?, code: String): T =
        repository.find(profileCode, code) ?: repository.find(null, code)
            ?: throw StudioException(MessageCode.ELEMENT_NOT_FOUND, type, FlowPrefix.withoutPrefix(code))

    private fun decisionTable(reference: String, profileCode: String?, ctx: Map<String, Any?>): Any? {
        // A reference without a selector does not match, so the whole reference becomes the code
        // and output stays null.
        val (code, output) = selector.matchEntire(reference)?.destructured?.toList() ?: listOf(reference, null)
        val table: DecisionTable = find(decisionTables.repository, ElementType.DECISION_TABLE, profileCode, code!!)
        // Takes the first row, in the order rows returns them, for which every input matches; a
        // table with no inputs matches its first row. With no match, the result is null unless the
        // table requires a match.
        val row = decisionTables.rows(profileCode, table).firstOrNull { row ->
            table.inputs.all { DecisionTableMatching.matches(it, row.cells[it.code], ctx[it.source]) }
        } ?: if (table.matchRequired) throw StudioException(MessageCode.TEST_NO_MATCHING_ROW, code) else return null
        if (output == null) return ResultColumns(table.outputs.associate { it.code to row.cells[it.code] })
        // An output whose code equals the selector wins over a zero-based index. For example,
        // "[1]" selects the second output unless some output has code "1"; a selector outside the
        // range fails.
        val level = table.outputs.find { it.code == output } ?: output.toIntOrNull()?.let(table.outputs::getOrNull)
            ?: throw StudioException(MessageCode.ELEMENT_NOT_FOUND, "Output level", output)
        return row.cells[level.code]
    }

    private fun domainValue(code: String, profileCode: String?, ctx: Map<String, Any?>): Any? {
        val inRun = code.startsWith("/")
        // Code "/a/b:rate" uses the run's profile with path "/a/b". Code "P1:/a/b:rate" uses
        // profile P1. The attribute always follows the last colon.
        val profile = if (inRun) profileCode else code.substringBefore(":")
        val rest = if (inRun) code else code.substringAfter(":", "")
        val path = rest.substringBeforeLast(":", "")
        val attribute = rest.substringAfterLast(":", "")
        // For example, "P1:rate" leaves an empty path and fails here, and so does a "/" code when
        // the run has no profile.
        if (profile.isNullOrEmpty() || path.isEmpty() || attribute.isEmpty()) throw StudioException(MessageCode.TEST_DOMAIN_CODE_INVALID, code)
        // An attribute with no value gives null, not an error.
        val value = domain.attributeValue(profile, path, attribute) ?: return null
        return when (value.type) {
            DomainAttributeValueType.LITERAL -> value.value
            // Nested evaluations use the attribute's own profile, and the stored value may itself
            // carry a [selector].
            DomainAttributeValueType.FUNCTION, DomainAttributeValueType.UTIL_FUNCTION -> evaluate(ElementType.FUNCTION, value.value, profile, ctx)
            DomainAttributeValueType.PARAMETER -> evaluate(ElementType.DECISION_TABLE, value.value, profile, ctx)
            DomainAttributeValueType.FLOW -> evaluate(ElementType.FLOW, value.value, profile, ctx)
        }
    }
}
