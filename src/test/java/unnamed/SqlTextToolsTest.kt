/*
 * Pins down how SQL scripts are split into statements and how the line split mode from
 * PreferenceStore changes that splitting. Also checks how DdlGroup nests bracket levels as groups
 * and comma parts as segments.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SqlTextToolsTest {

    @Test
    fun splitsAtStatementKeywordsGoAndDropsTrailingSemicolons() {
        val script = "select 1; select 2;\ncreate table t (a int);\nGO\ndrop table t;;"
        val statements = SqlStatementSplitter(";").statementIterator(script).asSequence().toList()
        // The semicolon between the two selects does not split them. By contrast, create, the GO
        // line and drop each start a new statement, and the doubled ;; is dropped.
        assertEquals(listOf("select 1; select 2", "create table t (a int)", "drop table t"), statements.map { it.text })
        // start is the statement's offset in the original script.
        assertEquals(script.indexOf("create"), statements[1].start)
        assertEquals(listOf("create table a (x int)", "create table b (y int)"),
            SqlStatementSplitter("/").splitStatements("create table a (x int)/\ncreate table b (y int)/"))
    }

    @Test
    fun commentsBetweenStatementsKeepTheNextStatement() {
        val script = "CREATE TABLE a(x INT);\n-- note\nCREATE TABLE b(y INT);\n/* note */\nCREATE TABLE c(z INT);"
        assertEquals(3, SqlStatementSplitter(";").splitStatements(script).size)
        // Comments between statements must not swallow the following statement, so importing
        // yields all three tables.
        assertEquals(listOf("a", "b", "c"), ModelImportDialog.importScript(Project("p", "PostgreSQL"), script).map { it.name })
    }

    @Test
    fun lineModeFromTheSettingsSplitsByLines() {
        PreferenceStore.getInstance().set(AppContext.SPLIT_MODE, "LINE")
        try {
            // In line mode the semicolon is ignored, the blank line is skipped and "  c " is
            // trimmed to "c".
            assertEquals(listOf("a; b", "c"), PatternSplitter.splitPattern(";", "a; b\n\n  c "))
        } finally {
            PreferenceStore.getInstance().remove(AppContext.SPLIT_MODE)
        }
    }

    @Test
    fun ddlPrintsBackWithBracketLevelsAsGroupsAndCommasAsSegments() {
        val ddl = "create table t (a int, b varchar(10), c numeric(5,2)) -- done"
        val root = DdlGroup(ddl, "PostgreSQL")
        // The trailing comment is left out of the printed text.
        assertEquals("create table t (a int, b varchar(10), c numeric(5,2))", root.toString())
        val columns = root.lastSegment().last() as DdlGroup
        assertEquals(3, columns.size)
        // Segments keep the space after the comma.
        assertEquals(" b varchar(10)", columns[1].toString())
        assertEquals(2, (columns[2].last() as DdlGroup).size)

        // For Cassandra "<" opens a group, whereas for Generic "a<b" prints back unchanged.
        val map = DdlGroup("create table t (m map<text, int>)", "Cassandra").lastSegment().last() as DdlGroup
        assertEquals("<", ((map[0].last()) as DdlGroup).getBracket())
        assertEquals("create table t (a<b)", DdlGroup("create table t (a<b)", "Generic").toString())
    }
}
