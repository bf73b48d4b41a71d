package io.oblevik.studio.domain.domainconfiguration

/** One step `COMPONENT[CODE]` of an element path: the element [code] in its parent's collection [component]. */
data class PathStep(val component: String, val code: String)

/**
 * Where an element sits in a profile's configuration: the steps from the root element `/`, written
 * `/PLANS[FULL]/COVERAGES[BI]/`. A collection path is an element path and a component,
 * `/PLANS[FULL]/COVERAGES/`. Both parse with or without the trailing slash.
 */
data class DomainPath(val steps: List<PathStep>) {
    /** The written form, with the trailing slash. */
    val canonical: String get() = steps.joinToString("", "/") { "${it.component}[${it.code}]/" }

    val parent: DomainPath get() = DomainPath(steps.dropLast(1))

    fun child(component: String, code: String) = DomainPath(steps + PathStep(component, code))

    /** The path of this element's collection [component]. */
    fun collection(component: String) = "$canonical$component/"

    companion object {
        val ROOT = DomainPath(emptyList())
        private val STEP = Regex("""([^/\[\]]+)\[([^/\[\]]+)]""")
        private val NAME = Regex("""[^/\[\]]+""")

        /** The element path [path] names, or null when it is none. */
        fun parse(path: String): DomainPath? = segments(path)
            ?.map { STEP.matchEntire(it)?.destructured?.let { (component, code) -> PathStep(component, code) } ?: return null }
            ?.let(::DomainPath)

        /** The element and component collection path [path] names, or null when it is none. */
        fun parseCollection(path: String): Pair<DomainPath, String>? {
            val parts = segments(path)?.takeIf { it.isNotEmpty() && NAME.matches(it.last()) } ?: return null
            return parse(parts.dropLast(1).joinToString("", "/") { "$it/" })?.let { it to parts.last() }
        }

        private fun segments(path: String): List<String>? {
            if (!path.startsWith("/")) return null
            val body = path.removePrefix("/").removeSuffix("/")
            return if (body.isEmpty()) emptyList() else body.split("/")
        }
    }
}
