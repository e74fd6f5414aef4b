/*
 * Holds status-event types and a listener registry. notifyListeners calls each registered listener
 * with Unit; the copy-on-write list lets listeners be added while a notification is iterating.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList

class StatusEvent(val name: String) {
    companion object {
        fun describe(name: String): String = "'$name'"
    }
}

object StringMatcher {
    fun matches(name: String, expected: String): Boolean = name == expected
}

fun interface StatusListener {
    fun onStatusChanged(value: Unit)
}

class ListenerHolder {
    val listeners: MutableList<StatusListener> = CopyOnWriteArrayList()

    fun notifyListeners() = listeners.forEach { it.onStatusChanged(Unit) }
}
