/*
 * Declares the callback shapes, value box and message types passed between actions; SuspendAction
 * and SuspendCallable both take one value, may suspend and return a result.
 */
package unnamed

interface SuspendAction {
    suspend fun invoke(obj: Any?): Any?
}

fun interface SuspendCallable {
    suspend fun call(obj: Any?): Any?
}

/**
 * Mutable box that an action can write its result into for the caller to read afterwards.
 */
class ValueHolder(var value: Any? = null)

/** Thrown by [owner] to stop a collection, so that its collector can tell its own stop from another's. */
class SuspendException(val owner: SuspendAction) : RuntimeException()

fun interface Dispatcher {
    fun dispatch(key: MessageKey, args: ActionArgs)
}

data class MessageKey(val name: String)

data class ActionArgs(val values: List<Any?>)
