package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.TreeUnit
import java.io.File
import unnamed.Icon

/**
 * A design project: its database kind, schemas and diagrams. [file] is the `.dbs` file it was
 * opened from or saved to; [isModified] is set by changes made since.
 */
class Project(name: String, private val dbId: String = "Generic") : TreeUnit(name) {
    private val schemaList = mutableListOf<Schema>()
    private val refreshListeners = mutableListOf<Runnable>()

    val diagrams = mutableListOf<Diagram>()
    var file: File? = null
    var isModified = false

    override val icon = Icon("icon-project")

    fun getDbId(): String = dbId

    fun getSchemas(): List<Schema> = schemaList

    /** The schema of this name, added when missing. */
    fun schema(name: String): Schema = schemaList.firstOrNull { it.name == name } ?: Schema(name).also { schemaList.add(it) }

    fun tables(): List<Table> = schemaList.flatMap { it.tables }

    override fun children(): List<TreeUnit> = schemaList + diagrams

    /** Called when something the project depends on changed (its connectors); the windows showing it refresh. */
    fun refresh() {
        refreshListeners.toList().forEach { it.run() }
    }

    fun addRefreshListener(listener: Runnable) {
        refreshListeners.add(listener)
    }
}
