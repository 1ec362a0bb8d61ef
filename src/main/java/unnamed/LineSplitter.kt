package unnamed

/** How a script is split into statements: by the SQL lexer's rules, or one statement a line. */
enum class SplitMode { LEXER, LINE }

/** Splits a script into its non-blank lines, each one statement. */
object LineSplitter {
    fun splitLines(text: String?): List<String> = text.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
}
