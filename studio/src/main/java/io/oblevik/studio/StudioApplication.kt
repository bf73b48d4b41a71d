/*
 * Starts a Spring Boot web application in one of two ways: deployed as a WAR inside a servlet
 * container through configure, or on its own through main. Both ways register
 * StudioPropertiesInitializer and switch the banner off. The MVC setup lets request paths match
 * whether or not they end in a slash.
 */
package io.oblevik.studio

import org.springframework.boot.Banner
import org.springframework.boot.actuate.autoconfigure.ldap.LdapHealthContributorAutoConfiguration
import org.springframework.boot.actuate.autoconfigure.mail.MailHealthContributorAutoConfiguration
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import pl.dormezo.hyperon.common.configuration.PropertiesInitializer

/**
 * Leaving out these auto-configurations keeps the actuator health endpoint from checking mail and
 * LDAP.
 */
@SpringBootApplication(
    exclude = [
        MailHealthContributorAutoConfiguration::class,
        LdapHealthContributorAutoConfiguration::class
    ]
)
open class StudioApplication : SpringBootServletInitializer(), WebMvcConfigurer {

    override fun configure(application: SpringApplicationBuilder): SpringApplicationBuilder {
        // The servlet container calls this on deployment, and main repeats the same initializer
        // and banner settings, so a change must go in both places.
        return application.sources(StudioApplication::class.java).initializers(StudioPropertiesInitializer()).bannerMode(
            Banner.Mode.OFF
        )
    }

    override fun configurePathMatch(configurer: PathMatchConfigurer) {
        // With this set, a request for /foo/ reaches the same handler as /foo.
        configurer.setUseTrailingSlashMatch(true)
    }

    class StudioPropertiesInitializer : PropertiesInitializer() {
        /**
         * Each of the four definitions pairs a properties file location with a name, taken from
         * user.home, catalina.base or oblevik.config.path.
         */
        override fun getPropertiesDefinitions(): List<PropertiesDefinition> =
            listOf(
                PropertiesDefinition(
                    "file:\${user.home}/conf/application.properties",
                    "HomeConfProperties"
                ),
                PropertiesDefinition(
                    "file:\${user.home}/application.properties",
                    "HomeProperties"
                ),
                PropertiesDefinition(
                    "file:\${catalina.base}/conf/application.properties",
                    "CatalinaBaseConfProperties"
                ),
                PropertiesDefinition(
                    "file:\${oblevik.config.path}",
                    "OblevikConfigPathProperties"
                )
            )
    }

}

/** Starts the application with the embedded server, the way [StudioApplication.configure] sets it up. */
fun main(args: Array<String>) {
    // Runs the standalone path with the same setup that configure applies inside a container.
    SpringApplicationBuilder(StudioApplication::class.java)
        .initializers(StudioApplication.StudioPropertiesInitializer()).bannerMode(Banner.Mode.OFF).run(*args)
}
