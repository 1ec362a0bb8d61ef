package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Function
import com.wisecoders.dbschema.schema.Table

/** Short descriptions of units, on one line or with the detail on a line of its own. */
object UnitTexts {
    fun describe(unit: AbstractUnit, multiLine: Boolean): String {
        val kind = unit.javaClass.simpleName
        val detail = when (unit) {
            is Column -> "${unit.type} in ${unit.table.schema.name}.${unit.table.name}"
            is Table -> "${unit.columns.size} columns in ${unit.schema.name}"
            is Function -> "in ${unit.schema.name}"
            is ReferenceUnit -> "to ${unit.target.name}"
            else -> ""
        }
        return "${unit.name} $kind" + (if (detail.isEmpty()) "" else (if (multiLine) "\n" else " ") + detail)
    }
}
