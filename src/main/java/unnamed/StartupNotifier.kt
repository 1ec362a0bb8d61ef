package unnamed

import javafx.application.Platform

/** Runs work once the start has finished: after the events already queued on the JavaFX thread. */
class StartupNotifier private constructor() {

    fun runOnStartup(block: () -> Unit) = Platform.runLater(block)

    companion object {
        private val instance = StartupNotifier()

        @JvmStatic
        fun getInstance(): StartupNotifier = instance
    }
}
