package com.wisecoders.dbschema.diagram.model

import unnamed.Icon

/**
 * Anything of a project that has a name and an icon: schemas, tables, columns, diagrams and the
 * queries, scripts and browses of a diagram.
 */
abstract class AbstractUnit(@get:JvmName("name") val name: String) {

    abstract val icon: Icon

    /** The same as [name], for callers written in the Java style. */
    fun getName(): String = name

    override fun toString(): String = name
}
