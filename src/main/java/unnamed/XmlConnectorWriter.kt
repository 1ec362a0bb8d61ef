/*
 * Streams connector definitions as XML through a StAX writer that wraps the given Writer. The
 * constructor writes the XML declaration and opens the root element. Each write call adds one
 * connector element with its attributes and nested empty elements. close ends the root and the
 * document, then closes both writers. Calls must come in that order: skipping close leaves the
 * document unterminated.
 */
package unnamed

import com.wisecoders.dbschema.schema.Connector
import java.io.Closeable
import java.io.Writer
import javax.xml.stream.XMLOutputFactory

/** Writes connectors as a `<connectors>` XML document; closing it ends the document and the writer. */
class XmlConnectorWriter(private val out: Writer) : Closeable {

    private val xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out)

    init {
        xml.writeStartDocument("UTF-8", "1.0")
        // StAX adds no indentation of its own, so every newline and indent in the output is
        // written as character data like this.
        xml.writeCharacters("\n")
        xml.writeStartElement("connectors")
    }

    /** One connector; its password only when [includePassword]. */
    fun write(connector: Connector, includePassword: Boolean) {
        // A newline and two spaces indent each connector under the root; children written by
        // element get four spaces.
        xml.writeCharacters("\n  ")
        xml.writeStartElement("connector")
        val attributes = listOf(
            "name" to connector.getName(), "dbId" to connector.getDbId(),
            "driverClass" to connector.getDriverJarClassName(), "driverFile" to connector.getDriverJarFileName(),
            "template" to connector.getUrlTemplateName(), "host" to connector.getHost(),
            "port" to connector.getPort().toString(), "database" to connector.getInstance(),
            "user" to connector.getUserName(), "readOnly" to connector.isReadOnly().toString(),
            "environment" to connector.getEnvironment().name, "visible" to connector.isVisibleInMenu().toString(),
        )
        attributes.forEach { (name, value) -> xml.writeAttribute(name, value) }
        // The password attribute appears only when it is requested and the connector has one; a
        // null password is left out, not written empty.
        if (includePassword) connector.getPassword()?.let { xml.writeAttribute("password", it) }
        for (p in UrlParam.all) {
            // Unset URL parameters come back null and produce no param element; each set one gets
            // its own element.
            connector.getUrlParam(p)?.let { element("param", "name" to p.name, "value" to it) }
        }
        connector.getSshConfiguration()?.let { element("ssh", "host" to it.host, "port" to it.port.toString(), "user" to it.user) }
        connector.schemaMapping.forEach { (schema, to) -> element("mapping", "schema" to schema, "to" to to) }
        // Ends the connector element; the children were self-closing and need no end tags.
        xml.writeEndElement()
    }

    /**
     * writeEmptyElement leaves its start tag open, so the attributes written right after it land
     * on that element.
     */
    private fun element(name: String, vararg attributes: Pair<String, String>) {
        xml.writeCharacters("\n    ")
        xml.writeEmptyElement(name)
        attributes.forEach { (n, v) -> xml.writeAttribute(n, v) }
    }

    override fun close() {
        xml.writeCharacters("\n")
        // Ends the root connectors element opened in init.
        xml.writeEndElement()
        xml.writeEndDocument()
        xml.close()
        out.close()
    }
}
