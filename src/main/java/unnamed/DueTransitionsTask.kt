/*
 * Runs the handler's due transitions on each timer tick, catching any Exception and logging it at
 * debug level so that a failure does not end the Timer's thread.
 */
package unnamed

import java.util.TimerTask

import org.apache.logging.log4j.LogManager

internal class DueTransitionsTask(
    private val transitions: DueTransitionsHandler,
) : TimerTask() {

    override fun run() {
        try {
            transitions.handleDueTransitions()
        } catch (e: Exception) {
            LOGGER.debug(e) { "failed to handleDueTransitions" }
        }
    }

    internal companion object {
        /**
         * Drops the $Companion suffix so that the logger takes the outer class's name.
         */
        private val LOGGER = Log(LogManager.getLogger(Companion::class.java.name.replace("\$Companion", "")))
    }
}
