/*
 * Parses a pattern string into a tree. An alternation is a list of groups, the choices, and each
 * group is a sequence of words and nested alternations. The string constructor walks lexer tokens:
 * "|" opens a new choice, "[" descends into a nested alternation and "]" climbs back out. Every
 * other token becomes a word in the current alternation's last group. Only a nested alternation
 * has a parent group.
 */
package unnamed

import java.io.IOException
import java.io.Reader
import java.io.StringReader

class PatternAlternation(private var parent: PatternGroup?) : ArrayList<PatternGroup>(), PatternNode {
    constructor(pattern: String) : this(null) {
        val reader: Reader = StringReader(pattern)

        try {
            val scanner = PatternLexer(reader)

            // Tracks the alternation being filled, starting at the root.
            var currentAlternation: PatternAlternation = this

            while (true) {
                val token: Token? = scanner.nextToken()
                if (token == null) {
                    break
                }

                // Token text is cut from the pattern by start and length, so those offsets must
                // index this same string.
                val text = pattern.substring(token.start, token.start + token.length)

                if (token.type == TokenType.OPERATOR) {
                    when (text) {
                        "|" -> {
                            currentAlternation.addGroup()
                        }

                        "[" -> {
                            // lastGroup creates a first group if the alternation is still empty,
                            // so "[" is accepted even before any word.
                            currentAlternation = currentAlternation.lastGroup().addAlternation()
                        }

                        "]" -> {
                            // Climbs to the alternation that owns the group holding this one; on
                            // the root, whose parent is null, this throws NullPointerException,
                            // which the IOException handler does not catch.
                            currentAlternation = currentAlternation.parent!!.getParent()
                        }

                        else -> {
                            currentAlternation.lastGroup().addWord(text)
                        }
                    }
                } else {
                    currentAlternation.lastGroup().addWord(text)
                }
            }
        } catch (e: IOException) {
            // Lexer I/O errors are only printed, and the tree keeps whatever was parsed up to that
            // point.
            e.printStackTrace()
        }
    }

    fun addGroup() {
        add(PatternGroup(this))
    }

    /**
     * An empty alternation gets a fresh group first, so callers can always append to the result.
     */
    fun lastGroup(): PatternGroup {
        if (isEmpty()) {
            addGroup()
        }
        return get(size - 1)
    }

    override fun toString(): String {
        val builder = StringBuilder()
        for (group in this) {
            if (builder.isNotEmpty()) {
                builder.append("| ")
            }
            builder.append(group)
        }
        // Only nested alternations get brackets, e.g. groups "a" and "b c" print as "[a| b c]".
        return (if (parent != null) "[" else "") + builder + (if (parent != null) "]" else "")
    }

    override fun label(): String = "[]"

    /**
     * The root has no parent and throws here.
     */
    override fun nextSibling(): PatternNode? {
        val i = parent!!.indexOf(this)
        return if (i < parent!!.size - 1) parent!![i + 1] else null
    }

    override fun addPart(part: MarkableNode) {
    }

    override fun deactivate() {
        for (group in this) {
            group.deactivate()
        }
    }

    /**
     * This calls activate on each group's nodes directly, not on the groups, so the groups' own
     * active flag is left unchanged.
     */
    override fun activate() {
        for (group in this) {
            for (node in group) {
                node.activate()
            }
        }
    }

    override fun isWildcard(): Boolean = true

    override fun text(): String {
        val builder = StringBuilder()
        for (group in this) {
            builder.append(group.text())
        }
        return builder.toString()
    }

    fun ownSize(): Int = super.size

    fun containsGroup(group: PatternGroup): Boolean = super.contains(group)

    fun indexOfGroup(group: PatternGroup): Int = super.indexOf(group)

    fun lastIndexOfGroup(group: PatternGroup): Int = super.lastIndexOf(group)

    fun removeGroup(group: PatternGroup): Boolean = super.remove(group)
}
