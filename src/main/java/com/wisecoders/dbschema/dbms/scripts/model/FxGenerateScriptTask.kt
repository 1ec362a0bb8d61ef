package com.wisecoders.dbschema.dbms.scripts.model

import com.wisecoders.dbschema.diagram.model.TreeSelection
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Table
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import javafx.concurrent.Task
import unnamed.DialogContext

/**
 * Writes the script of the selected tables into [sw] on a background thread: their DROP and/or
 * CREATE statements, names qualified by their schema when asked, statements ended by ';' when
 * asked, and also into [file] when one is given. Subclasses show the result in [succeeded] and
 * report failures in [failed].
 */
open class FxGenerateScriptTask(
    protected val context: DialogContext,
    protected val project: Project,
    private val selection: TreeSelection,
    private val create: Boolean,
    private val drop: Boolean,
    private val qualified: Boolean,
    private val delimited: Boolean,
    private val file: File?,
) : Task<Unit>() {

    val sw = StringWriter()

    init {
        // failures are reported by failed(), so the task runner shows no second message
        setOnFailed { }
    }

    override fun call() {
        val out = PrintWriter(sw)
        val end = if (delimited) ";" else ""
        for (table in selection.tables()) {
            if (drop) out.println("DROP TABLE ${name(table)}$end")
            if (create) {
                out.println("CREATE TABLE ${name(table)} (")
                out.println(table.columns.joinToString(",\n") { "    ${it.name} ${it.type}" })
                out.println(")$end")
                out.println()
            }
        }
        out.flush()
        file?.writeText(sw.toString())
    }

    private fun name(table: Table): String = if (qualified) "${table.schema.name}.${table.name}" else table.name
}
