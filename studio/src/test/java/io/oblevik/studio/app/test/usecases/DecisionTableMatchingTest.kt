/*
 * Checks DecisionTableMatching.matches for each matcher kind. A helper builds an input level from
 * just a type and a matcher, then keeps the candidate cells that match a value, in their given
 * order.
 */
package io.oblevik.studio.app.test.usecases

import io.oblevik.studio.domain.decisiontables.InputLevel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.LocalDate

class DecisionTableMatchingTest {
    private fun level(type: String, matcher: String?) = InputLevel("l", "l", type, "s", matcher, 0, false, false, false)

    /** The cells among [cells] that match [value]. */
    private fun matching(type: String, matcher: String?, value: Any?, vararg cells: String) =
        cells.filter { DecisionTableMatching.matches(level(type, matcher), it, value) }

    @Test
    fun `equality compares by the level type and a star matches anything`() {
        // The cell "1.0" matches the value 1L because number cells compare by value; "2" does not.
        assertEquals(listOf("1.0", "*"), matching("number", null, 1L, "1.0", "2", "*"))
        assertEquals(listOf("PL"), matching("string", null, "PL", "PL", "pl", "DE"))
        assertEquals(listOf("2024-01-05"), matching("date", null, LocalDate.of(2024, 1, 5), "2024-01-05", "2024-01-06"))
        // A null value matches the empty cell and the star.
        assertEquals(listOf("", "*"), matching("string", null, null, "", "x", "*"))
    }

    @Test
    fun `between matchers honour inclusive and exclusive ends and open bounds`() {
        val cells = arrayOf("10 - 20", "20 - 30", "* - 20", "5 - 9")
        // Both ends are inclusive, so 20 falls in "10 - 20" and in "20 - 30", and "* - 20" has no
        // lower bound.
        assertEquals(listOf("10 - 20", "20 - 30", "* - 20"), matching("integer", "between/ii", 20, *cells))
        // With an exclusive end, 20 leaves "10 - 20" and "* - 20" and stays only in "20 - 30".
        assertEquals(listOf("20 - 30"), matching("integer", "between/ie", 20, *cells))
        assertEquals(listOf("10 - 20", "* - 20"), matching("integer", "between/ei", 20, *cells))
        // The value may be a date string. The range "2025-01-01 - *" still starts after it.
        assertEquals(listOf("2024-01-01 - 2024-12-31"), matching("localDate", "between/ii", "2024-06-01", "2024-01-01 - 2024-12-31", "2025-01-01 - *"))
    }

    @Test
    fun `set matchers compare a value with a set and two sets`() {
        assertEquals(listOf("PL, DE"), matching("string", "in", "DE", "PL, DE", "FR"))
        assertEquals(listOf("FR"), matching("string", "not in", "DE", "PL, DE", "FR"))
        val value = listOf("A", "B")
        // Only "A, B" holds both A and B; "A, C" lacks B.
        assertEquals(listOf("A, B"), matching("string", "contains/all", value, "A, B", "A, C"))
        assertEquals(listOf("A, B", "A, C"), matching("string", "contains/any", value, "A, B", "A, C", "C"))
        // The value "A,B" without spaces is still split, and only "C" shares nothing with it.
        assertEquals(listOf("C"), matching("string", "contains/none", "A,B", "A, B", "C"))
    }

    @Test
    fun `text matchers take wildcards and regular expressions`() {
        // Each cell is the pattern. The "." in "a.c" is matched literally, so "abc" fails.
        assertEquals(listOf("a*", "*c", "a.c"), matching("string", "text/like", "a.c", "a*", "*c", "a.c", "abc", "x*"))
        // "b.*" fails on "abc", so a regex must match the whole value, not just a part of it.
        assertEquals(listOf("a.c", "[a-c]+"), matching("string", "text/regex", "abc", "a.c", "[a-c]+", "b.*"))
    }
}
