/*
 * Models a client connection and the session that reports on it. ConnectionManager keeps state and
 * info under its lock. ConnectionLoop marks it CONNECTED only while it is open with info set, then
 * suspends until disconnect cancels the scope's children. ClientSession holds status, last error
 * and listeners, and refresh publishes status to statusFlow.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow

sealed interface ClientMessage

class ConnectedMessage(val info: Any?) : ClientMessage

object DisconnectMessage : ClientMessage

class ErrorMessage(val error: ErrorCause?) : ClientMessage

class ErrorCause(val code: Int) {
    companion object {
        fun describe(code: Int): String = "error code $code"
    }
}

enum class ConnectionState { DISCONNECTED, CONNECTED, CLOSING, CLOSED }

enum class ConnectionStatus { CONNECTING, DISCONNECTED, ERROR, FAILED }

/** Whoever shuts the connection down sets [state] to CLOSING, then CLOSED. */
class ConnectionManager(val scope: CoroutineScope) {
    val lock = Any()
    var state = ConnectionState.DISCONNECTED
    var _info: Any? = null

    fun disconnect() = synchronized(lock) {
        _info = null
        // CLOSING and CLOSED are kept as they are, so a disconnect during shutdown never moves the
        // state back to DISCONNECTED.
        if (state != ConnectionState.CLOSING && state != ConnectionState.CLOSED) state = ConnectionState.DISCONNECTED
        // Cancels every coroutine launched in scope, such as a running loop, while the scope's own
        // job stays active for later launches.
        scope.coroutineContext.cancelChildren()
    }
}

/** Lasts as long as the connection, until [ConnectionManager.disconnect] cancels it. */
class ConnectionLoop(private val manager: ConnectionManager) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        synchronized(manager.lock) {
            val state = manager.state
            // Returning here leaves state untouched: a closing connection, or one whose info was
            // cleared by disconnect, is never marked CONNECTED.
            if (state == ConnectionState.CLOSING || state == ConnectionState.CLOSED || manager._info == null) return
            manager.state = ConnectionState.CONNECTED
        }
        awaitCancellation()
    }
}

class ClientSession(val name: String) {
    val lock = Any()
    var status = ConnectionStatus.CONNECTING
    var lastError: ErrorCause? = null
    val statusNotifier = ListenerHolder()
    val statusFlow = MutableStateFlow(status)
    private var stopped = false

    fun isStopped(): Boolean = stopped

    fun stop() = synchronized(lock) { stopped = true }

    fun refresh() {
        // statusFlow changes only here, so writes to status stay unseen by collectors until
        // refresh is called.
        statusFlow.value = status
    }

    override fun toString(): String = "ClientSession($name)"
}
