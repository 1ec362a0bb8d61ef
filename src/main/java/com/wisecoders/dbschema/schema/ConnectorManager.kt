package com.wisecoders.dbschema.schema

import unnamed.ConnectorStore

/** All connectors of the program, loaded from [ConnectorStore] on first use. */
object ConnectorManager {

    private val connectors: MutableList<Connector> by lazy { ConnectorStore.load().toMutableList() }

    fun allConnectors(): List<Connector> = connectors.toList()

    /** The databases that have connectors. */
    fun dbIds(): Set<String> = connectors.mapTo(LinkedHashSet()) { it.getDbId() }

    fun connectorsOf(dbId: String): List<Connector> = connectors.filter { it.getDbId() == dbId }

    fun findConnector(dbId: String, name: String): Connector? =
        connectors.firstOrNull { it.getDbId() == dbId && it.getName() == name }

    fun add(connector: Connector) {
        connectors.add(connector)
    }

    /** Makes a connector and adds it; it is saved with the next [commitChanges]. */
    fun createConnector(
        name: String, dbId: String, driverClass: String, driverFile: String, urlTemplateName: String,
        host: String, port: Int, instance: String, userName: String, readOnly: Boolean,
    ): Connector = Connector(name, dbId, driverClass, driverFile, urlTemplateName, host, port, instance, userName, readOnly)
        .also { add(it) }

    /** [name] if no connector of [dbId] has it, else the name with the first free number: "pg 2", "pg 3"… */
    fun uniqueName(dbId: String, name: String): String {
        if (findConnector(dbId, name) == null) return name
        val base = name.replace(Regex(" \\d+$"), "")
        return generateSequence(2) { it + 1 }.map { "$base $it" }.first { findConnector(dbId, it) == null }
    }

    /** Drops the connectors marked for deletion (closing their connections) and saves the store. */
    fun commitChanges() {
        val deleted = connectors.filter { it.isMarkedForDeletion() }
        deleted.forEach { it.closeAllEnvoysAndSsh() }
        connectors.removeAll(deleted)
        ConnectorStore.save(connectors)
    }
}
