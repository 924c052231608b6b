/*
 * Stand-in for Expo's module core. A module builds its definition with this DSL; a caller reaches
 * its functions by name with plain values (numbers, strings, lists of numbers, null), converted to
 * each declared parameter type. A function's result is its return value; an async function's is a
 * future that settles off the caller's thread.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.eventListener?.invoke(name, body)
  }
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = HashMap<String, (List<Any?>) -> Any?>()
  val activityContracts = ArrayList<AppContext.() -> Unit>()

  init {
    block()
  }

  fun call(function: String, args: List<Any?>): Any? =
    (functions[function] ?: throw IllegalArgumentException("No such function: $function"))(args)

  fun Name(name: String) {
    this.name = name
  }

  /** Every event reaches the host's listener; the names are not checked. */
  fun Events(vararg names: String) {}

  fun RegisterActivityContracts(block: AppContext.() -> Unit) {
    activityContracts += block
  }

  inline fun Function(name: String, crossinline body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <R, reified P0 : Any> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { body(arg(it, 0)) }
  }

  inline fun <R, reified P0 : Any, reified P1 : Any> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { body(arg(it, 0), arg(it, 1)) }
  }

  inline fun <R, reified P0 : Any, reified P1 : Any, reified P2 : Any, reified P3 : Any> AsyncFunction(
      name: String,
      crossinline body: (P0, P1, P2, P3) -> R,
  ) {
    functions[name] = { CompletableFuture.supplyAsync { body(arg(it, 0), arg(it, 1), arg(it, 2), arg(it, 3)) } }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name)

  inner class AsyncFunctionBuilder(private val name: String) {
    fun <R> Coroutine(block: suspend () -> R) {
      functions[name] = {
        CompletableFuture<Any?>().also { future ->
          CompletableFuture.runAsync {
            block.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
              result.fold(future::complete, future::completeExceptionally)
            })
          }
        }
      }
    }
  }

  @PublishedApi
  internal inline fun <reified T : Any> arg(args: List<Any?>, index: Int): T =
    convert(args[index], T::class.javaObjectType) as T

  @PublishedApi
  internal fun convert(value: Any?, type: Class<*>): Any? = when {
    value is Number && type == Integer::class.java -> value.toInt()
    value is Number && type == java.lang.Double::class.java -> value.toDouble()
    value is List<*> && type == ByteArray::class.java -> ByteArray(value.size) { (value[it] as Number).toByte() }
    else -> type.cast(value)
  }
}
