package unnamed

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javafx.application.Platform

/** Runs test code on the JavaFX thread, starting the toolkit once. */
object FxTest {
    init {
        val started = CountDownLatch(1)
        try {
            Platform.startup { started.countDown() }
        } catch (e: IllegalStateException) {
            started.countDown()
        }
        Platform.setImplicitExit(false)
        started.await(10, TimeUnit.SECONDS)
    }

    /** Runs [block] on the FX thread and returns its value; its failure fails the caller. */
    fun <T> run(block: () -> T): T {
        var result: Result<T>? = null
        val done = CountDownLatch(1)
        Platform.runLater {
            result = runCatching(block)
            done.countDown()
        }
        check(done.await(30, TimeUnit.SECONDS)) { "FX block timed out" }
        return result!!.getOrThrow()
    }

    /** Queues [block] on the FX thread, to run once the current block waits (e.g. in a modal dialog). */
    fun later(block: () -> Unit) = Platform.runLater(block)
}
