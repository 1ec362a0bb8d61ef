/*
 * Imports connectors from XML. read builds a Connector from each direct connector element, with
 * its password, environment, menu visibility, URL parameters, SSH host and schema mapping. parse
 * then merges those connectors into ConnectorManager and counts what it did. Nothing is saved
 * here; the store is written by the manager's next commitChanges.
 */
package com.wisecoders.dbschema.schema.store

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.ConnectorManager
import com.wisecoders.dbschema.schema.SshConfiguration
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import unnamed.Environment
import unnamed.UrlParam

/**
 * Reads connectors from the XML that [unnamed.XmlConnectorWriter] writes. [parse] adds them to
 * [ConnectorManager] and counts what it did.
 */
class ConnectorLoader {
    /**
     * The counters are never reset, so they add up over every parse call on the same loader.
     */
    var imported = 0
        private set
    var renamed = 0
        private set
    var skipped = 0
        private set

    /**
     * A connector whose database and name are taken is skipped when its URL and user are the same,
     * else renamed to a free name; the others are added as they are.
     */
    fun parse(input: InputStream) {
        for (connector in read(input)) {
            val existing = ConnectorManager.findConnector(connector.getDbId(), connector.getName())
            if (existing != null) {
                // A duplicate needs the same database, name, filled URL and user. For example, if
                // a connector named "pg" already exists with another host, the imported one is
                // added as "pg 2".
                if (existing.getUrl() == connector.getUrl() && existing.getUserName() == connector.getUserName()) {
                    skipped++
                    continue
                }
                connector.setName(ConnectorManager.uniqueName(connector.getDbId(), connector.getName()))
                renamed++
            }
            ConnectorManager.add(connector)
            // A renamed connector counts both as renamed and as imported.
            imported++
        }
    }

    companion object {
        /** The connectors of the document, not added anywhere. */
        fun read(input: InputStream): List<Connector> {
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
            return children(document.documentElement, "connector").map { e ->
                Connector(
                    e.getAttribute("name"), e.getAttribute("dbId"), e.getAttribute("driverClass"),
                    e.getAttribute("driverFile"), e.getAttribute("template"), e.getAttribute("host"),
                    e.getAttribute("port").toIntOrNull() ?: 0, e.getAttribute("database"), e.getAttribute("user"),
                    e.getAttribute("readOnly").toBoolean(),
                ).apply {
                    if (e.hasAttribute("password")) setPassword(e.getAttribute("password"))
                    setEnvironment(Environment.entries.firstOrNull { it.name == e.getAttribute("environment") } ?: Environment.Normal)
                    // Only the exact text "false" hides the connector; a missing attribute keeps
                    // it visible. save = false keeps loading from writing the store.
                    setVisibleInMenu(e.getAttribute("visible") != "false", save = false)
                    for (p in children(e, "param")) {
                        // Parameters with unknown names are dropped, and empty values are not
                        // stored.
                        UrlParam.entries.firstOrNull { it.name == p.getAttribute("name") }?.let { setUrlParam(it, p.getAttribute("value")) }
                    }
                    children(e, "ssh").firstOrNull()?.let {
                        setSshConfiguration(SshConfiguration(it.getAttribute("host"), it.getAttribute("port").toIntOrNull() ?: 22, it.getAttribute("user")))
                    }
                    for (m in children(e, "mapping")) schemaMapping[m.getAttribute("schema")] = m.getAttribute("to")
                }
            }
        }

        private fun children(parent: Element, tag: String): List<Element> {
            val nodes = parent.getElementsByTagName(tag)
            // getElementsByTagName searches every descendant, so this filter keeps only the direct
            // children of parent.
            return (0 until nodes.length).map { nodes.item(it) as Element }.filter { it.parentNode == parent }
        }
    }
}
