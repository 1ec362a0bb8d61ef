package com.wisecoders.dbschema.diagram.model

/** A unit shown in the project tree; it lists the units under it. */
abstract class TreeUnit(name: String) : AbstractUnit(name) {
    open fun children(): List<TreeUnit> = emptyList()
}
