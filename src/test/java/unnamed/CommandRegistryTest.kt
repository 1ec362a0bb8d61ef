/*
 * Checks the command-pattern parser and matcher, and the registry lookup built on them. In
 * patterns, [x|y] marks optional alternatives. The wildcard ? captures one word or quoted string,
 * * a comma-separated phrase, and ~ the rest of the sentence. Keywords match regardless of case.
 * The registry tests expect a longer command name to win over a shorter one it starts with. They
 * also expect the mail commands to be missing when mail settings are absent.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandRegistryTest {

    @Test
    fun parsesPatternsIntoBranchesAndNestedAlternations() {
        val pattern = PatternAlternation("a [b|c] * | d")
        assertEquals(2, pattern.size)
        // toString normalizes spacing: a space after each bar inside brackets, none before a
        // top-level bar.
        assertEquals("a [b| c] *| d", pattern.toString())
    }

    @Test
    fun matchesEachWildcardAndCapturesWhatItMatched() {
        assertEquals("s.customers", PatternMatcher("describe ?").match("DESCRIBE s.customers")!!.wordAt(0))
        // ? takes exactly one word, so a trailing second word makes the whole match fail.
        assertNull(PatternMatcher("describe ?").match("describe a b"))

        val connect = PatternMatcher("connect [-q] * [exclude *]")
        // A matched optional literal is captured as well, so -q is item 0 and the later wildcards
        // number after it.
        assertEquals("-q", connect.match("connect -q a")!!.wordAt(0))
        val phrase = connect.match("connect prod, dev exclude db1")!!.phraseAt(1)
        assertEquals("prod, dev", phrase.toString())
        // The phrase is split at commas into two items and stops before the exclude keyword.
        assertEquals(2, phrase.size)

        val sentence = PatternMatcher("select ~").match("select a, f(b, c) from t")!!.sentenceAt(0)
        assertEquals("a, f(b, c) from t", sentence.toString())
        // The comma inside f(b, c) does not split, so the sentence has two items, not three.
        assertEquals(2, sentence.size)
        // A doubled quote inside single quotes yields one apostrophe in the captured string.
        assertEquals("It's done", PatternMatcher("echo ?").match("echo 'It''s done'")!!.stringAt(0))
    }

    @Test
    fun findsTheCommandThatTheTypedTextNames() {
        fun find(text: String) = CommandRegistry.findCommand(text)?.name
        assertEquals("describe", find("describe customers"))
        assertEquals("show tables", find("show tables"))
        // No registered name covers "show databases", so the lookup falls back to the shorter
        // "show".
        assertEquals("show", find("show databases"))
        assertEquals("autocommit", find("autocommit off"))
        assertEquals("transfer", find("transfer using metatable m from prod"))
        assertEquals("create virtual foreign key", find("create virtual foreign key a.b (x) references c (y)"))
        assertNull(find("frobnicate now"))
        // A lone argument word names no command.
        assertNull(find("off"))
    }

    @Test
    fun addedCommandsSortBeforeTheNamesTheyExtend() {
        // The added name extends "select". It is expected to match first for text that starts with
        // it, while plain select text still finds "select" and the new command stays out of the
        // visible list.
        CommandRegistry.addCommand(Command().apply { name = "select into" })
        assertEquals("select into", CommandRegistry.findCommand("select into x from t")?.name)
        assertEquals("select", CommandRegistry.findCommand("select 1")?.name)
        assertFalse(CommandRegistry.visibleCommands.any { it.name == "select into" })
    }

    @Test
    fun missingMailSettingsDropOnlyTheMailCommands() {
        val names = CommandRegistry.commands.map { it.name }
        assertFalse("sendmail" in names || "newsletter send" in names)
        assertTrue("newsletter read" in names)
        assertThrows(IllegalStateException::class.java) { ShellSettings.newsletterSettings() }
    }
}
