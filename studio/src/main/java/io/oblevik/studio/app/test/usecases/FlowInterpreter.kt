package io.oblevik.studio.app.test.usecases

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.flow.Flow
import io.oblevik.studio.domain.flow.FlowCondition
import io.oblevik.studio.domain.test.ResultColumns
import io.oblevik.studio.domain.test.TypedValues

/**
 * Runs a flow node by node from its start node. Its arguments come from the context by name and its
 * variables start at their values, each converted to its type. An action node evaluates its element
 * against the context with the flow's values and the action's arguments added, stores the result in its
 * output variable (converted to that variable's type) and goes on to its default next node. A link node
 * goes to its target when its conditions hold, else to its default next node. The flow ends at a missing
 * next node, or fails after [MAX_STEPS] steps; its result is the returned variables.
 *
 * Condition and action-argument inputs are read by input type: VARIABLE or ARGUMENT names a flow value,
 * anything else (VALUE) is the text itself. Operators: EQUAL, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESS,
 * LESS_OR_EQUAL (or `==`, `!=`, `>`, `>=`, `<`, `<=`); a condition's join operator (AND, the default, or
 * OR) joins it to the next one, left to right.
 */
class FlowInterpreter(private val evaluator: ElementEvaluator) {
    fun run(flow: Flow, profileCode: String?, ctx: Map<String, Any?>): ResultColumns {
        val body = flow.body
        val values = linkedMapOf<String, Any?>()
        body.arguments.forEach { values[it.name] = TypedValues.convert(it.name, ctx[it.name], it.type) }
        body.variables.forEach { values[it.name] = TypedValues.convert(it.name, it.value, it.type) }
        val nodes = body.nodes.associateBy { it.id }
        var next: String? = body.startNodeId
        var steps = 0
        while (next != null) {
            if (++steps > MAX_STEPS) throw StudioException(MessageCode.TEST_FLOW_STEP_LIMIT, FlowPrefix.withoutPrefix(flow.code), MAX_STEPS)
            val node = nodes[next] ?: throw StudioException(MessageCode.ELEMENT_NOT_FOUND, "Node", next)
            val link = node.link
            val action = node.action
            next = if (link != null && holds(link.condition, values)) link.target else node.defaultNextNode
            if (action == null) continue
            val arguments = action.arguments.associate { it.name to input(it.inputType, it.inputValue, values) }
            val scope = ctx + values + arguments
            val type = ElementType.valueOf(action.type.name)
            val result = evaluator.evaluate(type, action.value, profileCode, scope)
            val output = action.outputVariable ?: continue
            values[output] = TypedValues.convert(output, result, body.variables.find { it.name == output }?.type ?: "object")
        }
        return ResultColumns(body.variables.filter { it.returned }.associate { it.name to values[it.name] })
    }

    private fun holds(conditions: List<FlowCondition>, values: Map<String, Any?>): Boolean {
        var result = true
        var join = "AND"
        conditions.forEach { c ->
            val type = c.type ?: "STRING"
            val left = TypedValues.convert(c.leftInputValue.orEmpty(), input(c.leftInputType, c.leftInputValue, values), type)
            val right = TypedValues.convert(c.rightInputValue.orEmpty(), input(c.rightInputType, c.rightInputValue, values), type)
            val holds = compare(c.operator, left, right)
            result = if (join.equals("OR", ignoreCase = true)) result || holds else result && holds
            join = c.joinConditionOperator ?: "AND"
        }
        return result
    }

    private fun input(type: String?, value: String?, values: Map<String, Any?>): Any? =
        if (type.equals("VARIABLE", ignoreCase = true) || type.equals("ARGUMENT", ignoreCase = true)) values[value] else value

    @Suppress("UNCHECKED_CAST")
    private fun compare(operator: String?, left: Any?, right: Any?): Boolean {
        val order = if (left == null || right == null) null else (left as Comparable<Any>).compareTo(right)
        return when (operator?.uppercase()) {
            "EQUAL", "==", "=" -> order == 0 || (left == null && right == null)
            "NOT_EQUAL", "!=", "<>" -> !(order == 0 || (left == null && right == null))
            "GREATER", ">" -> order != null && order > 0
            "GREATER_OR_EQUAL", ">=" -> order != null && order >= 0
            "LESS", "<" -> order != null && order < 0
            "LESS_OR_EQUAL", "<=" -> order != null && order <= 0
            else -> throw StudioException(MessageCode.MUST_BE_ONE_OF, "operator", OPERATORS)
        }
    }

    companion object {
        const val MAX_STEPS = 1000
        private const val OPERATORS = "EQUAL, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL"
    }
}
