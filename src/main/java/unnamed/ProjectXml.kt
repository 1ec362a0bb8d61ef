/*
 * Write builds a DOM tree and prints it indented through a transformer; read walks the same tags
 * back into a Project. The two must agree on every tag and attribute name: project, schema, table,
 * column, function, diagram, entity, query, script and browse. Read builds all schemas and their
 * tables before it touches any diagram, because diagram entities refer to tables by name and must
 * resolve against that finished model.
 */
package unnamed

import com.wisecoders.dbschema.schema.Browse
import com.wisecoders.dbschema.schema.Diagram
import com.wisecoders.dbschema.schema.Function
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Script
import java.io.File
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

/**
 * Reads and writes a project as a `.dbs` file: plain XML with the project's name and database,
 * its schemas, tables, columns and functions, and its diagrams with their tables, queries,
 * scripts and browses.
 */
object ProjectXml {

    fun write(project: Project, file: File) {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        // Creates an element with the given attributes, appends it under the receiver and returns
        // the new child, so nested loops can keep building below it.
        fun Element.child(tag: String, vararg attributes: Pair<String, String>): Element =
            doc.createElement(tag).also { e -> attributes.forEach { e.setAttribute(it.first, it.second) }; appendChild(e) }
        // The name and database id written here are the two values read passes back to the Project
        // constructor.
        val root = doc.createElement("project").apply { setAttribute("name", project.name); setAttribute("database", project.getDbId()) }
        doc.appendChild(root)
        for (schema in project.getSchemas()) {
            val s = root.child("schema", "name" to schema.name)
            for (table in schema.tables) {
                val t = s.child("table", "name" to table.name)
                // A column keeps only its name and type.
                table.columns.forEach { t.child("column", "name" to it.name, "type" to it.type) }
            }
            schema.functions.forEach { s.child("function", "name" to it.name) }
        }
        for (diagram in project.diagrams) {
            val d = root.child("diagram", "name" to diagram.name)
            // An entity stores its table's schema name and table name rather than a copy of the
            // table, and read looks the table up again by these names.
            diagram.tables.forEach { d.child("entity", "schema" to it.schema.name, "table" to it.name) }
            // Query, script and browse text goes in as element text, which the serializer escapes
            // on output.
            diagram.queries.forEach { d.child("query", "name" to it.name).textContent = it.text }
            diagram.scripts.forEach { d.child("script", "name" to it.name).textContent = it.text }
            diagram.browses.forEach { d.child("browse", "name" to it.name).textContent = it.text }
        }
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        file.outputStream().use { transformer.transform(DOMSource(doc), StreamResult(it)) }
    }

    fun read(input: InputStream): Project {
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).documentElement
        // Keeps only direct child elements with this tag, so the whitespace text nodes added by
        // indented output are skipped.
        fun Element.children(tag: String): List<Element> =
            (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }
        val project = Project(root.getAttribute("name"), root.getAttribute("database"))
        for (s in root.children("schema")) {
            val schema = project.schema(s.getAttribute("name"))
            for (t in s.children("table")) {
                val table = schema.createTable(t.getAttribute("name"))
                t.children("column").forEach { table.createColumn(it.getAttribute("name"), it.getAttribute("type")) }
            }
            s.children("function").forEach { schema.functions.add(Function(schema, it.getAttribute("name"))) }
        }
        for (d in root.children("diagram")) {
            val diagram = Diagram(d.getAttribute("name"))
            for (e in d.children("entity")) {
                // An entity whose schema or table is not found adds nothing; with duplicate names
                // the first match wins.
                project.getSchemas().firstOrNull { it.name == e.getAttribute("schema") }
                    ?.tables?.firstOrNull { it.name == e.getAttribute("table") }?.let { diagram.tables.add(it) }
            }
            d.children("query").forEach { diagram.queries.add(Query(it.getAttribute("name"), it.textContent)) }
            d.children("script").forEach { diagram.scripts.add(Script(it.getAttribute("name"), it.textContent)) }
            d.children("browse").forEach { diagram.browses.add(Browse(it.getAttribute("name"), it.textContent)) }
            project.diagrams.add(diagram)
        }
        return project
    }
}
