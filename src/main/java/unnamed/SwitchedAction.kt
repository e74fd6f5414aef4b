/*
 * Routes each value given to invoke to one of five handlers chosen by kind, and reads firstValue
 * and secondValue as whatever types that handler needs. Kind 0 tells listeners when a matching
 * status becomes available, and kind 1 updates a connection manager and client session from client
 * messages. Kind 2 captures the first accepted value, kind 3 runs a callable and then forwards,
 * and any other kind dispatches arguments. Each handler casts with as, so values of the wrong
 * types for the kind throw ClassCastException.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.launch

/** One action class shared by several handlers; [kind] selects which one runs. */
class SwitchedAction(
    @JvmField val kind: Int,
    @JvmField val firstValue: Any?,
    @JvmField val secondValue: Any?
) : SuspendAction {

    private fun notifyIfAvailable(obj: Any?) {
        val name = (obj as StatusEvent).name
        // Listeners are told only when StringMatcher accepts the event name against the text in
        // firstValue.
        if (StringMatcher.matches(name, firstValue as String)) {
            Log.d("CXCP", StatusEvent.describe(name) + " has become available! Notifying listeners...")
            for (statusListener in (secondValue as ListenerHolder).listeners) {
                statusListener.onStatusChanged(Unit)
            }
        }
    }

    private fun handleClientMessage(obj: Any?) {
        val clientMessage = obj as ClientMessage
        if (clientMessage is ConnectedMessage) {
            val connectionManager = (firstValue as ValueHolder).value as ConnectionManager
            // The state check, info write and loop launch all happen under the manager's lock, so
            // no new loop starts while it is closing or closed.
            synchronized(connectionManager.lock) {
                val connectionState = connectionManager.state
                if (connectionState != ConnectionState.CLOSING && connectionState != ConnectionState.CLOSED) {
                    connectionManager._info = clientMessage.info
                    connectionManager.scope.launch(block = ConnectionLoop(connectionManager))
                }
            }
        } else if (clientMessage is DisconnectMessage) {
            ((firstValue as ValueHolder).value as ConnectionManager).disconnect()
        } else if (clientMessage is ErrorMessage) {
            ((firstValue as ValueHolder).value as ConnectionManager).disconnect()
            // The manager is disconnected first, then the session is updated under its own lock.
            val clientSession = secondValue as ClientSession
            synchronized(clientSession.lock) {
                // A stopped session keeps its status and gets no notification.
                if (!clientSession.isStopped()) {
                    if (clientMessage.error != null) {
                        clientSession.lastError = clientMessage.error
                        val code = clientMessage.error.code
                        // Codes 6, 1 and 2 count as an ordinary disconnect rather than an error
                        if (code == 6 || code == 1 || code == 2) {
                            clientSession.status = ConnectionStatus.DISCONNECTED
                            Log.d("CXCP", "$clientSession is disconnected")
                        } else {
                            clientSession.status = ConnectionStatus.ERROR
                            Log.d("CXCP", "$clientSession encountered error: " + ErrorCause.describe(clientMessage.error.code))
                        }
                    } else {
                        // An error message without an error object counts as a failure.
                        clientSession.status = ConnectionStatus.FAILED
                    }
                    // Listeners are notified after the new status is set.
                    clientSession.statusNotifier.notifyListeners()
                    clientSession.refresh()
                }
            }
        }
    }

    /** Stores the first value accepted by the predicate and aborts further collection. */
    private suspend fun captureFirstMatch(obj: Any?) {
        if ((firstValue as SuspendCallable).call(obj) as Boolean) {
            (secondValue as ValueHolder).value = obj
            // The thrown exception carries this action, and throwing it is how a match ends
            // collection.
            throw SuspendException(this)
        }
    }

    /** Runs the callable on the value, then passes the value on downstream. */
    private suspend fun runThenForward(obj: Any?) {
        val downstream = firstValue as SuspendAction
        (secondValue as SuspendCallable).call(obj)
        // The callable's result is discarded, and the original value goes downstream.
        downstream.invoke(obj)
    }

    private fun dispatchArgs(obj: Any?) {
        val actionArgs = obj as ActionArgs
        (firstValue as Dispatcher).dispatch(secondValue as MessageKey, actionArgs)
    }

    override suspend fun invoke(obj: Any?): Any? {
        when (kind) {
            0 -> notifyIfAvailable(obj)
            1 -> handleClientMessage(obj)
            2 -> captureFirstMatch(obj)
            3 -> runThenForward(obj)
            else -> dispatchArgs(obj)
        }
        // Every kind returns Unit.
        return Unit
    }
}
