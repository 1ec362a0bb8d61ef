/*
 * Parses a DDL string into a tree of segments and rebuilds text from it. Each group is a list of
 * PatternPhrase segments: a comma starts a new segment, an opening bracket (as the chosen Dbms
 * defines it) opens a nested group under the current segment, and a closing bracket moves back to
 * the parent. Other tokens are appended to the current group's last segment together with the text
 * between them and the previous token, which lets toString reproduce the spacing. Comments are
 * dropped. Marks from MarkableNode are cleared recursively before applyToSegmentsAny runs, and
 * mergeSegments can collapse all segments into one.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import org.apache.logging.log4j.LogManager
import java.io.IOException
import java.io.StringReader

class DdlGroup : ArrayList<PatternPhrase>, MarkableNode {

    /**
     * Null only for the root group; toString prints brackets only when it is set.
     */
    private var parent: DdlGroup? = null
    private var bracket: String? = null
    private val prefix: String?
    private var marked: Boolean = false

    /**
     * Builds a nested group; prefix is the text between the previous token and the opening
     * bracket.
     */
    constructor(
        parent: DdlGroup,
        bracket: String,
        prefix: String?,
    ) : super() {
        this.parent = parent
        this.bracket = bracket
        this.prefix = prefix
    }

    constructor(
        ddl: String,
        dbmsName: String,
    ) : super() {
        this.prefix = ""
        val dbms = Dbms.get(dbmsName)
        var lastTokenEndPos = 0
        var group: DdlGroup = this
        StringReader(ddl).use { reader ->
            try {
                val lexer = Lexer(reader)
                var token: Token?
                while (lexer.nextToken().also { token = it } != null) {
                    token?.let {
                        // Text between the previous token and this one; it becomes the prefix of a
                        // nested group.
                        val blank = ddl.substring(lastTokenEndPos, it.start)
                        val tokenValue = ddl.substring(it.start, it.start + it.length)
                        when (it.type) {
                            // Which operators open or close groups depends on dbmsName.
                            TokenType.OPERATOR -> if (dbms.isStartBracketInDDL(tokenValue)) {
                                // The group returned by startGroup becomes current, so the
                                // following tokens go inside it until its closing bracket.
                                group = group.lastSegment().startGroup(group, tokenValue, blank)
                            } else if (dbms.isEndBracketInDDL(tokenValue)) {
                                // A closing bracket with no open group keeps the root as the
                                // current group instead of making it null.
                                group = group.parent ?: group
                            } else if (tokenValue == ",") {
                                // The comma is not stored; toString puts it back between segments.
                                // The text just before a comma or a closing bracket is not kept.
                                group.appendSegment()
                            } else {
                                addToken(ddl, lastTokenEndPos, group, it, tokenValue)
                            }

                            TokenType.COMMENT,
                            TokenType.MULTILINE_COMMENT,
                                -> {}

                            else -> {
                                addToken(ddl, lastTokenEndPos, group, it, tokenValue)
                            }
                        }
                        // Also advances past comments, so a comment and the whitespace before it
                        // do not end up in the next token's prefix.
                        lastTokenEndPos = it.start + it.length
                    }
                }
            } catch (e: IOException) {
                // A lexer failure is only logged; the group keeps whatever was parsed up to that
                // point.
                log.debug(e)
            }
        }
    }

    fun getBracket(): String? {
        return bracket
    }

    companion object {
        private val log =
            Log(LogManager.getLogger(javaClass.name.replace("\$Companion", "")))

        private fun addToken(
            ddl: String,
            lastTokenEnd: Int,
            group: DdlGroup,
            token: Token,
            tokenValue: String,
        ) {
            // lastSegment creates a segment when the group is empty, so the first token always has
            // one to join.
            val phrase = group.lastSegment()
            phrase.append(
                tokenValue,
                start = token.start,
                length = token.length,
                tokenType = token.type,
                prefix = ddl.substring(lastTokenEnd, token.start)
            )
        }
    }

    override fun isMarked(): Boolean {
        return marked
    }

    override fun setMarked(marked: Boolean) {
        this.marked = marked
    }

    //------------------------------------------------------------------------------

    fun applyToSegments(dbmsName: String, function: (String) -> Any) {
        for (phrase in this) {
            phrase.applyTo(dbmsName, function)
        }
    }

    fun applyToSegmentsAny(dbmsName: String, function: (String) -> Any?): Boolean {
        // Clears old marks first, then visits every segment without stopping early. It returns
        // true if at least one segment returned non-null.
        clearMarks()
        var any = false
        for (phrase in this) {
            if (phrase.applyToAny(dbmsName, function) != null) {
                any = true
            }
        }
        return any
    }

    fun joinSegments(): String {
        val retval = StringBuilder()
        var i = 0
        for (phrase in this) {
            // Uses ", " between segments and no brackets or group prefix, unlike toString, which
            // uses a bare ",".
            if (i++ != 0) retval.append(", ")
            retval.append(phrase)
        }
        return retval.toString()
    }

    override fun toString(): String {
        val retval = StringBuilder()
        retval.append(prefix)
        // The root prints only its prefix and segments; nested groups wrap them in their brackets.
        if (parent != null) retval.append(bracket)
        var i = 0
        for (phrase in this) {
            if (i++ != 0) retval.append(",")
            retval.append(phrase)
        }
        if (parent != null) retval.append(closingBracket())
        return retval.toString()
    }

    private fun closingBracket(): String {
        // Maps "<" to ">" and "{" to "}"; any other opening bracket is closed with ")".
        return if ("<" == bracket) {
            ">"
        } else if ("{" == bracket) {
            "}"
        } else ")"
    }

    override fun clearMarks() {
        setMarked(false)
        for (phrase in this) {
            phrase.clearMarks()
        }
    }

    /**
     * Flattens multiple groups of segments into a single node.
     */
    fun mergeSegments() {
        // Folds the second segment into the first until one remains. For [a][b][c], the first pass
        // gives [a,b][c] and the second gives [a,b,c]. The comma added here has start 0 and length
        // 0, since it has no place in the source.
        while (size > 1) {
            val first: PatternPhrase = get(0)
            val second: PatternPhrase = get(1)
            first.append(
                text = ",",
                start = 0,
                length = 0,
                tokenType = TokenType.OPERATOR,
                prefix = ""
            )
            first.addAll(second)
            this.remove(second)
        }
    }

    fun findFirstNode(): SqlElement? {
        for (phrase in this) {
            if (phrase.sqlElement() != null) {
                return phrase.sqlElement()
            }
        }
        return null
    }

    fun baseSize(): Int {
        return super.size
    }

    /**
     * Reads ArrayList's own count, so the loops and get(size - 1) above see the real segment list.
     */
    override val size: Int
        get() = baseSize()

    fun appendSegment() {
        this.add(PatternPhrase())
    }

    fun lastSegment(): PatternPhrase {
        // Has a side effect: an empty group gains one empty segment, so get(size - 1) never fails.
        if (this.isEmpty()) {
            appendSegment()
        }
        return get(size - 1)
    }

    fun lookupValue(text: String): String? {
        // Tries each non-blank trimmed line in order against every segment; the first match wins,
        // so line order takes priority over segment order.
        val matches = text.lines().map { it.trim() }
            .filter { it.isNotEmpty() }
        for (s in matches) {
            for (patternPhrase in this) {
                val group = patternPhrase.findWord(s)
                if (group != null) return group.toString()
            }
        }
        return null
    }

    fun containsSegment(element: PatternPhrase): Boolean {
        // This method and the overrides below pass straight to ArrayList, so lookups and removal
        // match by PatternPhrase equality.
        return super.contains(element)
    }

    override fun contains(element: PatternPhrase): Boolean {
        return containsSegment(element)
    }

    fun indexOfSegment(element: PatternPhrase): Int {
        return super.indexOf(element)
    }

    override fun indexOf(element: PatternPhrase): Int {
        return indexOfSegment(element)
    }

    fun lastIndexOfSegment(element: PatternPhrase): Int {
        return super.lastIndexOf(element)
    }

    override fun lastIndexOf(element: PatternPhrase): Int {
        return lastIndexOfSegment(element)
    }

    fun removeSegment(element: PatternPhrase): Boolean {
        return super.remove(element)
    }

    override fun remove(element: PatternPhrase): Boolean {
        return removeSegment(element)
    }
}
