package io.oblevik.studio.app.common

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The Jackson 3 mapper the MCP layer writes and reads JSON with; the Kotlin module keeps property names such as `isError`. */
@Configuration(proxyBeanMethods = false)
class JsonConfiguration {
    @Bean
    fun objectMapper(): ObjectMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()
}
