package io.oblevik.studio.app.search

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.domain.function.StudioFunction
import io.oblevik.studio.domain.search.FunctionElement
import io.oblevik.studio.domain.search.SearchResult
import io.oblevik.studio.domain.search.SearchTargetType
import org.springframework.stereotype.Component

/**
 * Functions in search: the phrase in their code, description, tags, argument codes or body (each
 * matching body line is one hit). A function uses an element when its body holds the element's code
 * as a string literal; flow codes are compared without the `{FLOW}` prefix.
 */
@Component
class FunctionSearchSource(private val functions: WorkSessionElementRepository<StudioFunction>) : SearchSource {

    override fun search(query: SearchQuery) = SearchResult(
        function = functions.inProfile(query.profileCode).flatMap { function ->
            query.functionElements.flatMap { element ->
                function.fieldValues(element, query.likeSearch).filter(query::matches).map { entry(element, function, it.trim()) }
            }
        },
    )

    override fun findUsages(query: FindUsagesQuery): SearchResult {
        val flow = query.targetType == SearchTargetType.FLOW
        fun comparable(code: String) = if (flow) FlowPrefix.withoutPrefix(code) else code
        val target = comparable(query.code)
        return SearchResult(
            function = functions.inProfile(query.profileCode)
                .filterNot { query.targetType == SearchTargetType.FUNCTION && it.code.code == query.code }
                .flatMap { function ->
                    LITERAL.findAll(function.body).map { it.groupValues[2] }.filter { comparable(it) == target }.distinct()
                        .map { entry(FunctionElement.BODY, function, it) }.toList()
                },
        )
    }

    /** The values of [element]; a like search looks at the body line by line. */
    private fun StudioFunction.fieldValues(element: FunctionElement, likeSearch: Boolean): List<String> = when (element) {
        FunctionElement.CODE -> listOf(code.code)
        FunctionElement.DESCRIPTION -> listOfNotNull(description?.description)
        FunctionElement.TAG -> tags.toList()
        FunctionElement.ARGUMENT -> arguments.map { it.code }
        FunctionElement.BODY -> if (likeSearch) body.lines() else listOf(body)
    }

    private fun entry(element: FunctionElement, function: StudioFunction, value: String) =
        SearchResult.Entry(element, SearchResult.Location(function.code.code, function.code.code, profileCode = function.profileCode), value)

    private companion object {
        /** A string literal in single or double quotes, on one line. */
        val LITERAL = Regex("""(["'])(.*?)\1""")
    }
}
