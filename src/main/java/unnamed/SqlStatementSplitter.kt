package unnamed

import java.io.IOException
import java.io.StringReader
import java.util.Locale

import kotlin.math.max

import org.apache.logging.log4j.LogManager

internal class SqlStatementSplitter(
    private val statementSplitSequence: String,
) {

    fun splitStatements(
        sql: String?,
    ): List<String> {
        val statements = mutableListOf<String>()
        statementIterator(sql).forEach { statements.add(it.text) }
        return statements
    }

    /**
     * Splits the script at "GO" lines, and at [statementSplitSequence] (such as ';') where the next
     * token that is neither blank nor a comment starts one of [STATEMENT_KEYWORDS]; any other
     * occurrence stays inside the current statement.
     */
    fun statementIterator(sql: String?): Iterator<SplitStatement> {
        // Null or empty input yields no statements.
        if (sql.isNullOrEmpty()) return emptyList<SplitStatement>().iterator()
        return iterator {
            val text = StringBuilder()
            var startToken = -1
            // End offset of the last consumed token; the text between it and the next token is
            // copied as the gap.
            var lastTokenEnd = 0
            var keywordPrefix: StringBuilder? = null
            var keywordCandidateTextStart = -1

            try {
                val scanner = Lexer(StringReader(sql))
                while (true) {
                    val token = scanner.nextToken()
                    if (token == null) {
                        // At the end a pending split sequence and its held whitespace are dropped;
                        // remaining text is flushed.
                        toStatement(text, startToken)?.let { yield(it) }
                        break
                    }
                    val tokenText = sql.substring(token.start, token.start + token.length)
                    val gapUpToToken = sql.substring(lastTokenEnd, token.start)
                    // "GO" splits only where it stands alone on its line.
                    val isGoMarker =
                        token.type != TokenType.OPERATOR && tokenText.trim().equals("GO", ignoreCase = true) &&
                            sql.substring(sql.lastIndexOf('\n', token.start) + 1).substringBefore('\n').trim().equals("GO", ignoreCase = true)
                    if (isGoMarker) {
                        keywordPrefix = null
                        toStatement(text, startToken)?.let { yield(it) }
                        text.clear()
                        startToken = -1
                        lastTokenEnd = token.start + token.length
                        continue
                    }
                    if (token.type != TokenType.OPERATOR || tokenText != statementSplitSequence) {
                        val prefix = keywordPrefix
                        if (prefix != null) {
                            val t = tokenText.trim()
                            if (t.isEmpty() || token.type == TokenType.COMMENT || token.type == TokenType.MULTILINE_COMMENT) {
                                prefix.append(gapUpToToken).append(tokenText)
                                lastTokenEnd = token.start + token.length
                                continue
                            }
                            keywordPrefix = null
                            // Example: "a; create t" yields "a" and "create t", while "a; b" stays
                            // one statement, "a; b".
                            if (t.lowercase(Locale.ROOT) in STATEMENT_KEYWORDS) {
                                toStatement(text, startToken)?.let { yield(it) }
                                text.clear()
                                startToken = -1
                            } else {
                                // A statement that begins with a held split sequence starts at
                                // its offset.
                                if (startToken == -1) startToken = keywordCandidateTextStart
                                text.append(statementSplitSequence).append(prefix)
                            }
                        }
                        if (startToken == -1 && tokenText.isNotBlank()) startToken = token.start
                        text.append(gapUpToToken).append(tokenText)
                        lastTokenEnd = token.start + token.length
                        continue
                    }
                    // The split sequence is held back and re-added only if the next token that is
                    // neither blank nor a comment is not a statement keyword.
                    text.append(gapUpToToken)
                    keywordPrefix = StringBuilder()
                    keywordCandidateTextStart = token.start
                    lastTokenEnd = token.start + token.length
                }
            } catch (e: IOException) {
                // A lexer failure ends iteration, keeping the statements already yielded.
                LOGGER.debug(e)
            }
        }
    }

    private fun toStatement(builder: StringBuilder, startOffset: Int): SplitStatement? {
        // Only one trailing ';' is removed, and blank results are skipped.
        val statement = builder.toString()
            .trim()
            .removeSuffix(";")
            .trim()
        return if (statement.isBlank()) {
            null
        } else {
            SplitStatement(statement, max(0, startOffset))
        }
    }

    companion object {
        private val LOGGER = Log(LogManager.getLogger(Companion::class.java.name.replace("\$Companion", "")))
        private val STATEMENT_KEYWORDS = setOf("create", "drop", "alter", "comment", "exec")
    }
}
