package io.oblevik.studio.domain.flow

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.time.LocalDateTime

/** A visual workflow, stored under its code with the `{FLOW}` prefix, in no profile or in one. */
data class Flow(
    val code: String,
    val description: FlowDescription?,
    val tags: Set<String>?,
    val lastUpdate: LocalDateTime?,
    val profileCode: String?,
    val body: FlowBody,
) {
    /** Whether a node reads a domain attribute; such flows cannot change profile. */
    fun hasDomainNode(): Boolean = body.nodes.any { it.action?.type == FlowActionType.DOMAIN }
}

/** The free text describing a flow; written in JSON as the plain text. */
data class FlowDescription @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(@get:JsonValue val description: String?)

/**
 * What a flow does: it starts at [startNodeId] with its [arguments] read from the context by name and its
 * [variables] set to their values; the variables marked returned make up its result.
 */
data class FlowBody(
    val startNodeId: String,
    val arguments: List<FlowArgument> = emptyList(),
    val variables: List<FlowVariable> = emptyList(),
    val nodes: List<FlowNode> = emptyList(),
)

data class FlowArgument(val name: String, val type: String)

/** A variable of a lower-case [type] (see [VariableType]), converted to it on every assignment. */
data class FlowVariable(val name: String, val value: Any? = null, val type: String, val returned: Boolean = false)

/**
 * A step: either an [action] whose result goes to its output variable, or a [link] that jumps to its
 * target when its conditions hold; otherwise (and after an action) the flow goes on to [defaultNextNode],
 * and ends when that is null.
 */
data class FlowNode(
    val id: String,
    val action: FlowAction? = null,
    val link: FlowLink? = null,
    val defaultNextNode: String? = null,
    val position: Position,
)

data class Position(val x: Double, val y: Double)

/**
 * Runs the element [value] names: a function, a decision table (`code`, `code[outputCode]` or `code[index]`),
 * a flow (stored with its prefix) or a domain attribute (`profileCode:path:attributeName`).
 */
data class FlowAction(
    val type: FlowActionType,
    val value: String,
    val outputVariable: String? = null,
    val arguments: List<FlowActionArgument> = emptyList(),
    val label: String? = null,
)

enum class FlowActionType { FUNCTION, DECISION_TABLE, FLOW, DOMAIN }

/** An argument passed to the called element: [inputValue] read as [inputType] (as the inputs of a condition). */
data class FlowActionArgument(val name: String, val inputType: String? = null, val inputValue: String? = null)

data class FlowLink(
    val conditionString: String? = null,
    val condition: List<FlowCondition> = emptyList(),
    val target: String,
    val label: String? = null,
)

/**
 * Compares the left and right inputs, both converted to [type] (one of [ConditionType]), with [operator];
 * the results of a link's conditions are joined left to right by [joinConditionOperator].
 */
data class FlowCondition(
    val leftInputType: String? = null,
    val leftInputValue: String? = null,
    val operator: String? = null,
    val rightInputType: String? = null,
    val rightInputValue: String? = null,
    val joinConditionOperator: String? = null,
    val type: String? = null,
)

enum class ConditionType { STRING, INTEGER, NUMBER, BOOLEAN, DATE, DATETIME, LOCALDATE, LOCALDATETIME }

/** Variable types, written in lower case in a body; OBJECT keeps the value as the action returned it. */
enum class VariableType { STRING, INTEGER, NUMBER, BOOLEAN, DATE, DATETIME, LOCALDATE, LOCALDATETIME, OBJECT }
