/*
 * Prints warnings to standard output, and prints each distinct message only once, even across
 * threads.
 */
package hydraulic.app.printables

import java.util.concurrent.ConcurrentHashMap

object PrintUtils {
    private val warned = ConcurrentHashMap.newKeySet<String>()

    fun printWarning(message: String) = println("Warning: $message")

    fun warnOnce(message: String) {
        if (warned.add(message)) printWarning(message)
    }
}
