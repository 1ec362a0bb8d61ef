package unnamed

import com.wisecoders.dbschema.schema.ConnectorManager

/** Writes the connectors of some databases to an XML file. */
object ConnectorXmlExporter {
    fun export(writer: XmlConnectorWriter, dbIds: Collection<String>, includePasswords: Boolean) {
        for (dbId in dbIds) {
            ConnectorManager.connectorsOf(dbId).forEach { writer.write(it, includePasswords) }
        }
    }
}
