package unnamed

import com.wisecoders.dbschema.diagram.model.TreeUnit
import com.wisecoders.dbschema.schema.Diagram

/** Opens a unit in its project window: a diagram in a diagram tab, a query, script or browse in an editor tab. */
object UnitOpener {
    fun open(context: DialogContext, unit: TreeUnit) {
        val workspace = context.getWorkspace()
        if (unit is Diagram) workspace.openDiagram(unit) else workspace.openUnit(unit)
    }
}
