/*
 * Turns the loosely typed argument map of an MCP tool call into a request to create a decision
 * table, and returns the created result as JSON. `execute` runs the steps in a fixed order. It
 * checks the optional profile code, then checks that `alias` and `masterName` agree, then builds
 * the request and passes it through `McpRequestValidator`. Finally it converts the request into a
 * command and hands it to `DecisionTableFacade`. The `definition` schema lists the arguments a
 * caller may send. The private parsers fill in defaults for anything left out, so the schema and
 * the parsers must change together.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.CreateDecisionTableRequest
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.CreateDecisionTableRequest.CreateDecisionTableInput
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.CreateDecisionTableRequest.CreateDecisionTableInputLevel
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.CreateDecisionTableRequest.CreateDecisionTableOutput
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.CreateDecisionTableRequest.CreateDecisionTableOutputLevel
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.Sort
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.intOrNull
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.validateProfileCode
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.intProp
import io.oblevik.studio.mcp.tools.objArrProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strProp

import tools.jackson.databind.ObjectMapper

/**
 * An `McpTool` whose four collaborators are all injected. It keeps no mutable state of its own, so
 * each `execute` call depends only on its arguments and on what those collaborators do.
 */
class OblevikCreateDecisionTable(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * At the top level the schema requires only `code`, `inputs` and `outputs`. `name` may be left
     * out because `buildRequest` falls back to `code`. The defaults stated in the property
     * descriptions must stay in line with the literals used in the parsers below.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_create_decision_table",
        description = """
            Create a new decision table (also known as parameter in Oblevik).
            Provide code, name, input columns (with source, type, matcher) and output columns.
            For dictionaries (enums) set dictionary=true and leave inputs empty.
            Matchers: leave empty for equality (default), 'between/ii' for inclusive ranges, 'in' for multi-value.
            Column types: string, integer, number, date, boolean, datetime, localDate, localDateTime.
        """.trimIndent(),
        inputSchema = schema(
            properties = arrayOf(
                "code"          to strProp("Unique table code, e.g. 'demo.motor.factor.age'"),
                "name"          to strProp("Display name for the table"),
                "description"   to strProp("Optional description"),
                "dictionary"    to boolProp("True to create a dictionary (enum/user-defined type). Requires empty inputs."),
                "matchRequired" to boolProp("Throw error when no row matches. Default: true. Set to false to return null instead of an error when no row matches (useful for optional lookups)."),
                "distinct"      to boolProp("Remove duplicate results. Default: false."),
                "inMemory"      to boolProp("Cache table in memory at startup. Default: true. Set to false only for large or frequently-changing tables."),
                "inputs" to objArrProp(
                    description = "Input columns.",
                    properties = arrayOf(
                        "code"    to strProp("Column code"),
                        "name"    to strProp("Column display name"),
                        "source"  to strProp("Column source (e.g. domain path or context attribute)"),
                        "type"    to strProp("Column type: string, integer, number, date, boolean, datetime, localDate, localDateTime, or the code of an existing dictionary (user-defined type). Default: string."),
                        "matcher" to strProp("Omit for equality (default). " +
                            "'between/ii' for inclusive [a,b] range, 'between/ie' for [a,b), 'between/ei' for (a,b]; " +
                            "'in' (scalar vs set), 'not in'; " +
                            "'contains/all', 'contains/any', 'contains/none' (set vs set); " +
                            "'text/like' (wildcard *), 'text/regex'. " +
                            "IMPORTANT: for all 'between/*' matchers, matrix values must be a single string '10 - 20' " +
                            "(space-dash-space), NOT two separate values."),
                        "index"   to intProp("Column position. Default: position in the list"),
                        "union"   to boolProp("Combine multiple matching rows into a set result. Default: false"),
                    ),
                    required = listOf("code", "name", "source"),
                ),
                "outputs" to objArrProp(
                    description = "Output columns.",
                    properties = arrayOf(
                        "code"  to strProp("Column code"),
                        "name"  to strProp("Column display name"),
                        "type"  to strProp("Column type: string, integer, number, date, boolean, datetime, localDate, localDateTime, or the code of an existing dictionary (user-defined type). Default: string."),
                        "index" to intProp("Column position. Default: position in the list"),
                        "array" to boolProp("Output level holds a collection of values. Default: false"),
                        "blob"  to boolProp("Output level holds binary/large data. Default: false"),
                    ),
                    required = listOf("code", "name"),
                ),
                "alias"        to boolProp("True to create this table as an alias (mirror) of another table. Requires masterName."),
                "masterName"   to strProp("Code of the master table when alias=true. Required when alias=true, forbidden otherwise."),
                "sorts" to objArrProp(
                    description = "Output sort order.",
                    properties = arrayOf(
                        "order"           to intProp("0-based sort priority. Default: position in the list"),
                        "outputLevelCode" to strProp("Output column code to sort by"),
                        "orderDirection"  to strProp("'ascending' or 'descending'"),
                        "language"        to strProp("Optional locale for collation (e.g. 'pl')"),
                        "sensitive"       to boolProp("Case-sensitive sort. Default: false"),
                        "alphanumeric"    to boolProp("Alphanumeric sort. Default: false"),
                    ),
                    required = listOf("outputLevelCode", "orderDirection"),
                ),
                "tags"        to strArrProp("Optional tags"),
                "profileCode" to strProp("Optional profile code"),
            ),
            required = listOf("code", "inputs", "outputs"),
        ),
    )

    /**
     * Cheap checks run before `buildRequest`. An unknown profile or an alias mismatch therefore
     * fails before any column or sort is parsed. Nothing reaches the facade until the validator
     * has returned the request.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        // The same `profileCode` value is used for two things: the check against `GetProfilesPort`
        // and the later `toCommand` call. It is never stored in the request itself.
        val profileCode = arguments.nullOrNotBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)

        validateAliasArguments(arguments)

        // The request that `validate` returns is the one used from here on. Any checks on codes or
        // columns that the validator makes happen before the command is built.
        val request = validator.validate(buildRequest(arguments))

        val command = request.toCommand(profileCode)
        val result  = facade.createDecisionTable(command)

        return mapper.writeValueAsString(result)
    }

    /**
     * Checks alias / masterName consistency before argument parsing begins.
     */
    private fun validateAliasArguments(arguments: Map<String, Any?>) {
        // There are four combinations. `alias=true` with no `masterName` throws. `alias=false`
        // (the default) with a `masterName` throws. The other two combinations are accepted.
        val alias = arguments.boolOr("alias", false)
        val masterName = arguments.strOrNull("masterName")

        // This `when` has no `else` branch, so the two consistent cases fall through silently and
        // the method returns normally.
        when {
            alias && masterName == null ->
                throw IllegalArgumentException("alias=true requires masterName")
            !alias && masterName != null ->
                throw IllegalArgumentException("masterName is only allowed when alias=true")
        }
    }

    private fun buildRequest(arguments: Map<String, Any?>): CreateDecisionTableRequest {
        // `name` falls back to `code`. For example, a call with code 'demo.motor.factor.age' and
        // no name creates a table whose display name is 'demo.motor.factor.age'.
        val code          = arguments.str("code")
        val name          = arguments.strOrNull("name") ?: code
        val description   = arguments.strOrNull("description")
        // These fallbacks match the schema text: `matchRequired` defaults to true, `distinct` to
        // false and `inMemory` to true.
        val matchRequired = arguments.boolOr("matchRequired", true)
        val distinct      = arguments.boolOr("distinct", false)
        val inMemory      = arguments.boolOr("inMemory", true)

        // Sorts are grouped with the output columns, not passed as a separate request field.
        val input  = CreateDecisionTableInput(parseInputLevels(arguments))
        val output = CreateDecisionTableOutput(parseOutputLevels(arguments), parseSorts(arguments))

        // These are read again instead of being passed in from `validateAliasArguments`. By this
        // point the pair is known to be consistent.
        val alias      = arguments.boolOr("alias", false)
        val masterName = arguments.strOrNull("masterName")

        // The arguments are passed by position, so their order must follow the constructor of
        // `CreateDecisionTableRequest`. The two `false` literals and the `emptyList()` are fixed
        // values that this tool does not let the caller set.
        return CreateDecisionTableRequest(
            code,
            name,
            description,
            matchRequired,
            distinct,
            inMemory,
            false,
            false,
            input,
            output,
            alias,
            masterName,
            emptyList(),
            arguments.boolOr("dictionary", false),
            arguments.strList("tags").toSet().ifEmpty { null },
        )
    }

    /**
     * When an input column has no `index`, its position in the list is used. For example, the
     * third column without an index gets 2. Explicit indexes are taken as given and are not
     * checked for clashes with positional ones.
     */
    private fun parseInputLevels(arguments: Map<String, Any?>): List<CreateDecisionTableInputLevel> =
        arguments.mapList("inputs").mapIndexed { index, col -> col.toInputLevel(index) }

    private fun parseOutputLevels(arguments: Map<String, Any?>): List<CreateDecisionTableOutputLevel> =
        arguments.mapList("outputs").mapIndexed { index, col -> col.toOutputLevel(index) }

    /**
     * Each input level gets `optional=false`, because the tool has no argument for it. A missing
     * `type` becomes "string". A null `matcher` is passed through as null, which the tool
     * description presents as equality matching.
     */
    private fun Map<String, Any?>.toInputLevel(idx: Int) = CreateDecisionTableInputLevel(
        code      = str("code"),
        name      = str("name"),
        type      = strOrNull("type") ?: "string",
        source    = str("source"),
        matcher   = strOrNull("matcher"),
        index     = intOrNull("index") ?: idx,
        optional  = false,
        union     = boolOr("union", false),
    )

    /**
     * Output levels use the same position fallback for `index` and the same "string" default for
     * `type`. `blob` and `array` default to false.
     */
    private fun Map<String, Any?>.toOutputLevel(idx: Int) = CreateDecisionTableOutputLevel(
        code  = str("code"),
        name  = str("name"),
        type  = strOrNull("type") ?: "string",
        index = intOrNull("index") ?: idx,
        blob  = boolOr("blob", false),
        array = boolOr("array", false),
    )

    /**
     * When a sort entry has no `order`, its 0-based position in the `sorts` list is used. For
     * example, two entries without order become 0 and 1. `outputLevelCode` is not checked here
     * against the codes of the output columns.
     */
    private fun parseSorts(arguments: Map<String, Any?>): List<Sort> =
        arguments.mapList("sorts").mapIndexed { idx, s ->
            Sort(
                order           = s.intOrNull("order") ?: idx,
                outputLevelCode = s.str("outputLevelCode"),
                orderDirection  = s.str("orderDirection"),
                language        = s.strOrNull("language"),
                sensitive       = s.boolOr("sensitive", false),
                alphanumeric    = s.boolOr("alphanumeric", false),
            )
        }

}
