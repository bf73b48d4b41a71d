/*
 * Stand-in for the outside library class of the same name, which no registry serves: a small
 * working replacement written from its callers (StudioApplication). It adds each existing
 * properties file of [getPropertiesDefinitions] as a property source.
 */
package pl.dormezo.hyperon.common.configuration

import org.springframework.context.ApplicationContextInitializer
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.core.env.StandardEnvironment
import org.springframework.core.io.support.ResourcePropertySource

abstract class PropertiesInitializer : ApplicationContextInitializer<ConfigurableApplicationContext> {

    /** A properties file [location] (may hold `${...}` placeholders) and the [name] of its property source. */
    class PropertiesDefinition(val location: String, val name: String)

    protected abstract fun getPropertiesDefinitions(): List<PropertiesDefinition>

    /**
     * Definitions are added in list order, each above the ones before it, all below system properties and
     * environment variables. A location with an unresolved placeholder, or a missing file, is skipped.
     */
    override fun initialize(applicationContext: ConfigurableApplicationContext) {
        val environment = applicationContext.environment
        val sources = environment.propertySources
        for (definition in getPropertiesDefinitions()) {
            val location = environment.resolvePlaceholders(definition.location)
            if (location.contains("\${")) continue
            val resource = applicationContext.getResource(location)
            if (!resource.exists()) continue
            val source = ResourcePropertySource(definition.name, resource)
            val systemEnvironment = StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME
            if (sources.contains(systemEnvironment)) sources.addAfter(systemEnvironment, source) else sources.addFirst(source)
        }
    }
}
