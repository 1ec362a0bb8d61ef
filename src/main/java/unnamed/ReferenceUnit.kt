package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit

/** A unit that stands for a reference to another unit (a foreign key to a table). */
class ReferenceUnit(name: String, val target: AbstractUnit) : AbstractUnit(name) {
    override val icon = Icon("icon-reference")
}
