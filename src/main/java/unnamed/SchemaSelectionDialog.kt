package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.diagram.model.TreeSelection
import com.wisecoders.dbschema.schema.Project
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.CheckBoxTreeItem
import javafx.scene.control.TreeView
import javafx.scene.control.cell.CheckBoxTreeCell

/**
 * Picks tables of the [project] from a tree of its schemas and tables with check boxes. The
 * units of [initial] start checked, or every table when [checkAll] is set.
 */
class SchemaSelectionDialog(
    scene: Scene,
    title: String,
    project: Project,
    initial: TreeSelection?,
    checkAll: Boolean,
) : BaseDialog(scene.window) {

    private val root = CheckBoxTreeItem<AbstractUnit>(project).apply { isExpanded = true }
    private var cancelled = true

    init {
        this.title = title
        for (schema in project.getSchemas()) {
            val schemaItem = CheckBoxTreeItem<AbstractUnit>(schema).apply { isExpanded = true }
            for (table in schema.tables) {
                schemaItem.children.add(CheckBoxTreeItem<AbstractUnit>(table).apply {
                    isSelected = checkAll || initial?.units?.contains(table) == true
                })
            }
            root.children.add(schemaItem)
        }
    }

    override fun createContentPane(): Node = TreeView(root).apply {
        setCellFactory(CheckBoxTreeCell.forTreeView())
        setPrefSize(400.0, 450.0)
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        cancelled = false
        return DialogResult.CLOSE
    }

    fun wasCancelled(): Boolean = cancelled

    /** The checked tables, in the tree's order. */
    fun selection(): TreeSelection =
        TreeSelection(root.children.flatMap { it.children }.filter { (it as CheckBoxTreeItem).isSelected }.map { it.value })
}
