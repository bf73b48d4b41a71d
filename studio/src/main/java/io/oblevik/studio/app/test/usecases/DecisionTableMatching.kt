package io.oblevik.studio.app.test.usecases

import io.oblevik.studio.domain.decisiontables.InputLevel
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Whether a decision-table cell matches a context value by its level's matcher: `*` matches anything;
 * no matcher is equality; `between/xy` reads `low - high` (i inclusive, e exclusive, `*` an open bound);
 * `in`/`not in` read a comma-separated set; the `contains` matchers compare that set with the value's
 * (a collection or comma-separated text); `text/like` has `*` wildcards and `text/regex` is a regex.
 * Values compare by the level type: numbers numerically, dates as dates, else as text.
 */
object DecisionTableMatching {
    private val RANGE = Regex("""(.+?) - (.+)""")

    fun matches(level: InputLevel, cell: String?, value: Any?): Boolean {
        val pattern = cell?.trim().orEmpty()
        if (pattern == "*") return true
        val text = value?.let(::plain)
        val same = { a: String, b: String? -> compare(level.type, a, b.orEmpty()) == 0 }
        return when (val matcher = level.matcher) {
            null -> same(pattern, text)
            "in" -> set(pattern).any { same(it, text) }
            "not in" -> set(pattern).none { same(it, text) }
            "contains/all" -> set(pattern).all { c -> values(value).any { same(c, it) } }
            "contains/any" -> set(pattern).any { c -> values(value).any { same(c, it) } }
            "contains/none" -> set(pattern).none { c -> values(value).any { same(c, it) } }
            "text/like" -> text != null && Regex(pattern.split("*").joinToString(".*") { Regex.escape(it) }).matches(text)
            "text/regex" -> text != null && Regex(pattern).matches(text)
            else -> text != null && RANGE.matchEntire(pattern)?.destructured?.let { (low, high) ->
                bound(level.type, low, text, matcher[8] == 'i', 1) && bound(level.type, high, text, matcher[9] == 'i', -1)
            } == true
        }
    }

    /** The text of a context value; a number without its trailing zeros. */
    fun plain(value: Any): String = if (value is java.math.BigDecimal) value.toPlainString() else value.toString()

    /** Whether [text] lies on the right side of [bound]: above it for [side] 1, below it for -1. */
    private fun bound(type: String, bound: String, text: String, inclusive: Boolean, side: Int): Boolean {
        if (bound.trim() == "*") return true
        val order = compare(type, text, bound.trim()) * side
        return order > 0 || (inclusive && order == 0)
    }

    private fun set(pattern: String) = pattern.split(',').map { it.trim() }

    private fun values(value: Any?): List<String> = when (value) {
        null -> emptyList()
        is Collection<*> -> value.map { it?.let(::plain).orEmpty() }
        else -> set(plain(value))
    }

    /** [a] against [b] as values of [type]; as text when either does not parse. */
    private fun compare(type: String, a: String, b: String): Int {
        val parse: (String) -> Comparable<*>? = when (type.lowercase()) {
            "integer", "number" -> String::toBigDecimalOrNull
            "date", "localdate" -> { s -> runCatching { LocalDate.parse(s) }.getOrNull() }
            "datetime", "localdatetime" -> { s -> runCatching { LocalDateTime.parse(s) }.getOrNull() }
            "boolean" -> String::lowercase
            else -> { s -> s }
        }
        @Suppress("UNCHECKED_CAST")
        val x = parse(a.trim()) as Comparable<Any>?
        val y = parse(b.trim())
        return if (x != null && y != null) x.compareTo(y) else a.trim().compareTo(b.trim())
    }
}
