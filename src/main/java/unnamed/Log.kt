package unnamed

import org.apache.logging.log4j.Logger

/**
 * The program's logging wrapper over a log4j [Logger]; messages are built only when their level is on.
 */
class Log(private val logger: Logger) {

    fun debug(e: Throwable?, message: () -> Any? = { e?.message }) {
        if (logger.isDebugEnabled) logger.debug(message().toString(), e)
    }

    fun debug(message: () -> Any?) {
        if (logger.isDebugEnabled) logger.debug(message().toString())
    }

    fun info(message: () -> Any?) {
        if (logger.isInfoEnabled) logger.info(message().toString())
    }

    fun error(message: () -> Any?) {
        logger.error(message().toString())
    }

    fun error(e: Throwable?, message: () -> Any? = { e?.message }) {
        logger.error(message().toString(), e)
    }
}

typealias ErrorLogger = Log
