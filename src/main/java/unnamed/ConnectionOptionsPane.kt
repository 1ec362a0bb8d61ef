/*
 * Hosts the options page of the connector edit dialog, which edits the connector's read-only flag
 * and its highlight environment, opens schema mapping and shows the running Java installation. The
 * dialog's connector is fetched once, and the same object is used by both loadFromConnector and
 * saveToConnector. loadFromConnector copies the connector's state into the check box and radio
 * buttons, and saveToConnector writes it back and reports whether anything changed. The init block
 * builds the grid, groups the four radios and registers the flag that enables schema mapping only
 * when the dialog's owner scene is a ProjectScene.
 */
package unnamed

import java.io.File
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox

class ConnectionOptionsPane(private val dialog: ConnectorEditDialog): GridPane() {

    /**
     * The binder is bound to this class and pane; the check box, radios, labels, separators and
     * buttons below are all created through it by key.
     */
    private val binder = ControlBinder(ConnectionOptionsPane::class, this)

    private val connector = this.dialog.connector()

    private val readOnlyBox = this.binder.checkBox("readOnlyCheck", false)

    /**
     * The Normal radio starts selected, so the pane shows Normal until loadFromConnector runs.
     */
    private val normalRadio = this.binder.radioButton("HighlightNormalRadio", true)

    private val productionRadio = this.binder.optionRadioButton("HighlightProductionRadio")

    private val testRadio = this.binder.optionRadioButton("HighlightTestRadio")

    private val developmentRadio = this.binder.optionRadioButton("HighlightDevelopmentRadio")

    /**
     * Enabled only while hasWorkspace holds; a project with no schemas gets a message instead of
     * the mapping task.
     */
    @Action("flagHasWorkspace")
    fun editSchemaMapping() {
        val workspace = dialog.ownerScene()
        if (workspace is ProjectScene) {
            if (workspace.project().getSchemas().isEmpty()) {
                this.binder.showMessage(this.scene, "editSchemaMappingEmptyProject")
            } else {
                // The dialog applies its pending edits before the task starts, so the task is
                // handed the connector in its edited state.
                this.dialog.apply()
                this.dialog.rx.runTask(ConnectionSchemaTask(workspace, this, this.dialog, this.connector))
            }
        }
    }

    @Action
    fun openJavaFolder() {
        RuntimeInfo.openFolder(File(System.getProperty("java.home")))
    }

    fun loadFromConnector() {
        this.readOnlyBox.setSelected(this.connector.isReadOnly())
        // Any environment other than Production, Development or Test, Normal included, selects the
        // Normal radio.
        when (this.connector.getEnvironment()) {
            Environment.Production -> this.productionRadio.setSelected(true)
            Environment.Development -> this.developmentRadio.setSelected(true)
            Environment.Test -> this.testRadio.setSelected(true)
            else -> this.normalRadio.setSelected(true)
        }
    }

    fun saveToConnector(): Boolean {
        // Both setters are called into separate values before the OR; written inline as a || b, a
        // true first result would skip the environment setter.
        val readOnlyChanged = this.connector.setReadOnly(readOnlyBox.isSelected())
        val environmentChanged = this.connector.setEnvironment(selectedEnvironment())
        return environmentChanged || readOnlyChanged
    }

    /**
     * If no radio is selected, the result falls through to Normal.
     */
    private fun selectedEnvironment(): Environment {
        if (this.testRadio.isSelected()) return Environment.Test
        if (this.developmentRadio.isSelected()) return Environment.Development
        if (this.productionRadio.isSelected()) return Environment.Production
        return Environment.Normal
    }

    private fun hasWorkspace(): Boolean {
        return this.dialog.ownerScene() is ProjectScene
    }

    init {
        this.binder.onFlag("flagHasWorkspace") { hasWorkspace() }
        ToggleGroupHelper(this.developmentRadio, this.normalRadio, this.productionRadio, this.testRadio)
        val visibilityPane = GridLayoutHelper.prepare(this)
        // Three columns, with the middle one filling the spare width; controls are then added row
        // by row through nested add calls.
        val columnsPane = GridLayoutHelper.columns(visibilityPane, intArrayOf(PREFERRED, FILL, PREFERRED))
        val editIcon = IconRegistry.editIcon()
        val schemaEditButton = editIcon.node(IconKeys.primaryStyle(), IconKeys.secondaryStyle())

        val visibilityPane2 = GridLayoutHelper.add(GridLayoutHelper.add(GridLayoutHelper.add(GridLayoutHelper.add(GridLayoutHelper.add(columnsPane, schemaEditButton, "0,0,r,c"), binder.separator("visibilitySeparator"), "1,0,2,0,f,c"), readOnlyBox,"1,1,2,1,l,c"), binder.label("schemaMappingLabel"), "0,2,r,c"), binder.button("editSchemaMapping"), "1,2,l,c")
        val updateIcon = IconRegistry.updateIcon()
        val updateSchemaButton = updateIcon.node(IconKeys.primaryStyle(), IconKeys.secondaryStyle())
        val visibilityPane3 = GridLayoutHelper.add(GridLayoutHelper.add(GridLayoutHelper.add(visibilityPane2, updateSchemaButton,"0,3,r,c"), binder.separator("uiSeparator"),"1,3,2,3,f,c"), binder.label("highlight"),"0,4,r,c")
        val nodeBox = LayoutHelper.withSpacing(HBox())
        val visibilityPane4 = GridLayoutHelper.add(GridLayoutHelper.add(visibilityPane3, LayoutHelper.withChildren(nodeBox, this.normalRadio, this.productionRadio, this.developmentRadio, this.testRadio), "1,4,2,4,l,c"), binder.label("javaLabel"), "0,5,r,c")
        val nodeBox2 = LayoutHelper.centered(LayoutHelper.withSpacing(HBox()))
        val label = Label(System.getProperty("java.vendor") + " version " + System.getProperty("java.version") + " " + System.getProperty("java.home"))
        GridLayoutHelper.add(visibilityPane4, LayoutHelper.withChildren(nodeBox2, CssStyler.addStyleClasses(label, arrayOf("text-muted")), binder.button("openJavaFolder")), "1,5,2,5,l,c")
        // Runs after the flag is registered, so the schema-mapping button's enabled state reflects
        // hasWorkspace from the start.
        this.binder.refreshButtons()
    }
}
