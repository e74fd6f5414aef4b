/*
 * Robolectric tests that feed values through SwitchedAction built with different first arguments
 * and check listeners, holders, session status, manager state and log lines read back through
 * ShadowLog under the CXCP tag.
 */
package unnamed

import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SwitchedActionTest {
    private val calls = mutableListOf<Any?>()
    /**
     * Each notification of this listener appends Unit to calls, so counting Units counts
     * notifications.
     */
    private val session = ClientSession("s").apply { statusNotifier.listeners += StatusListener { calls += it } }

    /**
     * Invokes the action once per value, in order, inside one runBlocking; a thrown exception
     * skips the remaining values.
     */
    private fun SwitchedAction.run(vararg objs: Any?) = runBlocking { objs.forEach { invoke(it) } }

    private fun connect(vararg messages: ClientMessage, state: ConnectionState = ConnectionState.DISCONNECTED) =
        ConnectionManager(CoroutineScope(Dispatchers.Unconfined)).also {
            it.state = state
            SwitchedAction(1, ValueHolder(it), session).run(*messages)
        }

    private fun log() = ShadowLog.getLogsForTag("CXCP").map { it.msg }

    @Test
    fun awaitedNameNotifiesListeners() {
        session.statusNotifier.listeners += StatusListener { calls += 2 }
        // Event b is ignored; event a fires both listeners once, in registration order, giving
        // Unit then 2.
        SwitchedAction(0, "a", session.statusNotifier).run(StatusEvent("b"), StatusEvent("a"))
        assertEquals(listOf(Unit, 2), calls)
        assertEquals(listOf(StatusEvent.describe("a") + " has become available! Notifying listeners..."), log())
    }

    @Test
    fun clientMessagesTrackConnectionAndSession() {
        assertEquals(ConnectionState.CONNECTED, connect(ConnectedMessage(1)).state)
        // The trailing error leaves the manager disconnected, with info cleared and no child
        // coroutines left.
        val manager = connect(ConnectedMessage(1), DisconnectMessage, ConnectedMessage(2), ErrorMessage(ErrorCause(9)))
        assertEquals(ConnectionState.DISCONNECTED, manager.state)
        assertNull(manager._info)
        assertEquals(0, manager.scope.coroutineContext[Job]!!.children.count())
        assertEquals(9, session.lastError!!.code)
        assertEquals(ConnectionStatus.ERROR, session.statusFlow.value)
        // Four messages produce exactly one listener notification.
        assertEquals(listOf(Unit), calls)
        assertEquals(listOf("$session encountered error: " + ErrorCause.describe(9)), log())
    }

    @Test
    fun clientMessageBranches() {
        // An error with a cause gives DISCONNECTED; with a null cause it gives FAILED.
        connect(ErrorMessage(ErrorCause(1)))
        assertEquals(ConnectionStatus.DISCONNECTED, session.status)
        connect(ErrorMessage(null))
        assertEquals(ConnectionStatus.FAILED, session.status)
        // A CLOSING manager still has null info after a ConnectedMessage.
        assertNull(connect(ConnectedMessage(1), state = ConnectionState.CLOSING)._info)
        session.stop()
        // Once stopped, the session ignores this error: status stays FAILED and only the two
        // earlier notifications are recorded.
        connect(ErrorMessage(ErrorCause(9)))
        assertEquals(ConnectionStatus.FAILED, session.status)
        assertEquals(2, calls.size)
    }

    @Test
    fun firstMatchIsStoredAndStopsCollection() {
        val holder = ValueHolder()
        val action = SwitchedAction(2, SuspendCallable { it == 2 }, holder)
        // 1 fails the predicate, so nothing is stored and collection goes on.
        action.run(1)
        assertNull(holder.value)
        // The exception names this action as owner, so a collector can tell its own stop from
        // another's.
        assertSame(action, assertThrows(SuspendException::class.java) { action.run(2) }.owner)
        assertEquals(2, holder.value)
    }

    @Test
    fun sideEffectRunsBeforeDownstream() {
        // Returns false after recording, so the downstream never matches and never stops.
        val downstream = SwitchedAction(2, SuspendCallable { calls.add("down $it") && false }, null)
        val record = SuspendCallable { calls.add(it) }
        SwitchedAction(3, downstream, record).run(5)
        // The side effect records 5 before the downstream sees it.
        assertEquals(listOf(5, "down 5"), calls)
        // A String is not an action, so the cast fails before the side effect runs and calls keeps
        // its two entries.
        assertThrows(ClassCastException::class.java) { SwitchedAction(3, "x", record).run(6) }
        assertEquals(2, calls.size)
    }

    @Test
    fun otherKindsDispatchArgsUnderKey() {
        val args = ActionArgs(listOf(1))
        // The dispatcher receives the key given at construction together with the args passed to
        // run.
        SwitchedAction(4, Dispatcher { key, a -> calls.addAll(listOf(key, a)) }, MessageKey("k")).run(args)
        assertEquals(listOf(MessageKey("k"), args), calls)
    }
}
