package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.store.ConnectorLoader
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/** The connectors file in the data folder. */
object ConnectorStore {
    private val log = Log(org.apache.logging.log4j.LogManager.getLogger(ConnectorStore::class.java))

    fun file() = DataFolder.file("connectors.xml")

    /** The saved connectors; none when the file is missing or unreadable. */
    fun load(): List<Connector> {
        val file = file()
        if (!file.isFile) return emptyList()
        return try {
            file.inputStream().use { ConnectorLoader.read(it) }
        } catch (e: Exception) {
            log.error(e) { "cannot read $file" }
            emptyList()
        }
    }

    /** Saves [connectors] with their passwords. */
    fun save(connectors: Collection<Connector>) {
        val file = file()
        file.parentFile.mkdirs()
        XmlConnectorWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8)).use { writer ->
            connectors.forEach { writer.write(it, true) }
        }
    }
}
