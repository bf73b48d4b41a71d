package io.oblevik.studio.app.test.usecases

import io.oblevik.studio.domain.function.StudioFunction
import io.oblevik.studio.domain.function.vo.FunctionType
import org.springframework.stereotype.Component
import javax.script.ScriptEngine
import javax.script.ScriptEngineManager

/**
 * Runs function bodies through the JSR-223 engine of their language: Groovy as a script, Rhino and
 * Python wrapped in a function so that the body may `return`. The declared arguments and `ctx` are bound
 * as variables. One engine per language, used by one call at a time.
 */
@Component
class ScriptFunctions {
    private val manager = ScriptEngineManager()
    private val engines = mutableMapOf<FunctionType, ScriptEngine>()

    /** The value [function] returns for [ctx], which also holds its arguments by code. */
    fun run(function: StudioFunction, ctx: Map<String, Any?>): Any? {
        val engine = synchronized(engines) {
            engines.getOrPut(function.type) {
                manager.getEngineByName(function.type.name.lowercase())
            }
        }
        return synchronized(engine) {
            val bindings = engine.createBindings()
            function.arguments.forEach { bindings[it.code] = ctx[it.code] }
            bindings["ctx"] = ctx
            when (function.type) {
                FunctionType.GROOVY -> engine.eval(function.body, bindings)
                FunctionType.RHINO -> engine.eval("(function() {\n${function.body}\n})()", bindings)
                FunctionType.PYTHON -> {
                    engine.eval("def __oblevik():\n${function.body.prependIndent("    ")}\n__result = __oblevik()\n", bindings)
                    bindings["__result"]
                }
            }
        }
    }
}
