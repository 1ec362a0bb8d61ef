/*
 * Splits raw text into statements or lines, using the splitter chosen by the current split-mode
 * setting.
 */
package unnamed

object PatternSplitter {
    fun splitPattern(pattern: String, rawText: String?): List<String> {
        val splitMode = AppContext.settings.splitMode()

        return when (splitMode) {
            SplitMode.LEXER -> SqlStatementSplitter(pattern).splitStatements(rawText)
            SplitMode.LINE -> LineSplitter.splitLines(rawText)
        }
    }
}
