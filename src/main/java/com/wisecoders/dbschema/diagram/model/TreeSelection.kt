package com.wisecoders.dbschema.diagram.model

import com.wisecoders.dbschema.schema.Table

/** The units picked in a project tree (schemas, tables...), in the tree's order. */
class TreeSelection(val units: List<AbstractUnit>) {

    fun hasNoSelectedUnits(): Boolean = units.isEmpty()

    /** The selected tables. */
    fun tables(): List<Table> = units.filterIsInstance<Table>()
}
