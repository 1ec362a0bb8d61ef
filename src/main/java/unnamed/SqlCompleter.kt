package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Function
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Table

/** What a completion entry stands for; [CompletionSorter] ranks by it. */
enum class CompletionKind { SCHEMA, TABLE, COLUMN, FUNCTION, ALIAS, KEYWORD, JOIN, TEMPLATE }

/** One entry of the completion list: the text it puts in and the unit of the project it names, if any. */
class CompletionItem(val text: String, val kind: CompletionKind, val unit: AbstractUnit? = null) {

    fun unit(): AbstractUnit? = unit

    /** Shown at the entry's right: a column's type, the schema of a table or function, an alias's table. */
    fun detail(): String? = when (unit) {
        is Column -> unit.type
        is Table -> if (kind == CompletionKind.ALIAS) unit.name else unit.schema.name
        is Function -> unit.schema.name
        else -> kind.name.lowercase()
    }

    override fun toString(): String = text
}

/**
 * Where completion was asked for: the word before the caret (from [wordStart]), the name in
 * front of it when a dot joins them (`o.na` gives qualifier `o`), the whole text and the project.
 */
class CompletionContext(val project: Project?, val text: String, val word: String, val qualifier: String?, val wordStart: TextPosition) {
    companion object {
        /** The context at the caret of [editor]; the project is the one of its window. */
        fun at(editor: EditorControl): CompletionContext {
            val model = editor.model()
            val caret = model.caret().copy().apply { clamp() }
            val line = model.line(caret.line())
            var start = caret.column()
            while (start > 0 && EditorModel.isWordChar(line[start - 1])) start--
            var qualifier: String? = null
            if (start > 0 && line[start - 1] == '.') {
                var from = start - 1
                while (from > 0 && EditorModel.isWordChar(line[from - 1])) from--
                qualifier = line.substring(from, start - 1)
            }
            val project = (editor.scene as? Workspace)?.project()
            return CompletionContext(project, model.text(), line.substring(start, caret.column()), qualifier, TextPosition(caret.line(), start))
        }
    }
}

/**
 * Completes the word at the caret with names of the project (schemas, tables, columns,
 * functions), aliases given in the text and SQL keywords. After `name.` only what is inside
 * `name` is offered: the columns of a table or aliased table, the tables and functions of a schema.
 * A completer made with a [project] uses it when the editor's window has none.
 */
class SqlCompleter(private val project: Project? = null) {

    /** Shows the matching entries; when [auto] (the list follows typing) and none matches, the list closes. */
    fun complete(editor: EditorControl, context: CompletionContext, auto: Boolean) {
        val items = CompletionSorter.sortCompletions(candidates(context).filter { it.text.contains(context.word, ignoreCase = true) }, context.word)
        val popup = editor.behavior().completionPopup()
        if (items.isEmpty() && auto) {
            popup.hide()
            return
        }
        popup.showCompletions(items, context.word) { item, wholeWord -> accept(editor, context, item, wholeWord) }
    }

    fun candidates(context: CompletionContext): List<CompletionItem> {
        val project = context.project ?: project
        val schemas = project?.getSchemas().orEmpty()
        val tables = schemas.flatMap { it.tables }
        val aliases = aliases(context.text, tables)
        context.qualifier?.let { name ->
            val table = aliases.entries.firstOrNull { it.key.equals(name, true) }?.value ?: tables.firstOrNull { it.name.equals(name, true) }
            if (table != null) return table.columns.map { CompletionItem(it.name, CompletionKind.COLUMN, it) }
            val schema = schemas.firstOrNull { it.name.equals(name, true) } ?: return emptyList()
            return schema.tables.map { CompletionItem(it.name, CompletionKind.TABLE, it) } +
                    schema.functions.map { CompletionItem(it.name, CompletionKind.FUNCTION, it) }
        }
        return schemas.map { CompletionItem(it.name, CompletionKind.SCHEMA, it) } +
                tables.map { CompletionItem(it.name, CompletionKind.TABLE, it) } +
                tables.flatMap { t -> t.columns.map { CompletionItem(it.name, CompletionKind.COLUMN, it) } } +
                schemas.flatMap { s -> s.functions.map { CompletionItem(it.name, CompletionKind.FUNCTION, it) } } +
                aliases.map { (alias, table) -> CompletionItem(alias, CompletionKind.ALIAS, table) } +
                KEYWORDS.map { CompletionItem(it, CompletionKind.KEYWORD) }
    }

    /** Replaces the word before the caret by the entry; [wholeWord] (Tab) replaces the rest of the word too. */
    private fun accept(editor: EditorControl, context: CompletionContext, item: CompletionItem, wholeWord: Boolean) {
        val model = editor.model()
        val end = model.caret().copy().apply { clamp() }
        if (wholeWord) {
            val line = model.line(end.line())
            var column = end.column()
            while (column < line.length && EditorModel.isWordChar(line[column])) column++
            end.moveTo(end.line(), column)
        }
        model.select(context.wordStart, end)
        model.replaceSelection(item.text, false)
        editor.behavior().revealCaret()
        editor.behavior().redraw()
    }

    companion object {
        val KEYWORDS = listOf(
            "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "NULL", "IS", "IN", "EXISTS", "BETWEEN", "LIKE", "AS",
            "DISTINCT", "JOIN", "LEFT", "RIGHT", "INNER", "OUTER", "ON", "GROUP", "ORDER", "BY", "HAVING", "LIMIT",
            "UNION", "ALL", "CASE", "WHEN", "THEN", "ELSE", "END", "INSERT", "INTO", "VALUES", "UPDATE", "SET",
            "DELETE", "CREATE", "ALTER", "DROP", "TABLE", "VIEW", "INDEX", "PRIMARY", "FOREIGN", "KEY", "REFERENCES",
        )

        private val TABLE_REFERENCE = Regex("""\b(?:from|join|update|into)\s+(?:\w+\.)?(\w+)\s+(?:as\s+)?(\w+)""", RegexOption.IGNORE_CASE)

        /** Aliases given in the text (`FROM orders o`, `JOIN customers AS c`) to their tables. */
        fun aliases(text: String, tables: List<Table>): Map<String, Table> =
            TABLE_REFERENCE.findAll(text).mapNotNull { match ->
                val (tableName, alias) = match.destructured
                val table = tables.firstOrNull { it.name.equals(tableName, true) }
                if (table == null || alias.uppercase() in KEYWORDS) null else alias to table
            }.toMap()
    }
}
