/*
 * Builds the welcome tab: a header sits above a scrolling area that holds a title block and two
 * cards, one for creating a diagram and one listing existing diagrams to reopen. The reopen list
 * is rebuilt each time the pane is attached to a scene, so it shows the project's diagrams as they
 * are at that moment. The create card's button opens a context menu that is filled only as it
 * shows, with new-diagram entries followed by one reopen entry per diagram. The LicenseTab members
 * describe the tab, and node returns the pane itself.
 */
package unnamed

import com.wisecoders.dbschema.schema.Diagram

import javafx.beans.InvalidationListener
import javafx.beans.Observable
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.geometry.Side
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.ScrollPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class WelcomePane(private val model: ProjectScene) : VBox(), LicenseTab {
    private val strings = StringBundle(WelcomePane::class, this)
    /**
     * Kept so newDiagram can anchor its context menu to this button. It is set during init by
     * createCreateCard.
     */
    private var newDiagramButton: Button? = null

    override val title: String = ""

    override val tabAlignment: String = "Center"

    override val position: TabPosition = TabPosition.TOP

    /**
     * This is a property initializer placed before the init block, so the box already exists when
     * createReopenCard adds it to its card.
     */
    private val reopenList = LayoutHelper.withPadding(LayoutHelper.withSpacing(VBox(), 7.0), 14.0, 0.0, 14.0, 0.0)

    /**
     * Both flags have private setters, and nothing in this class sets them, so they stay false.
     */
    override var isCollapsed: Boolean = false
        private set

    override var isSelected: Boolean = false
        private set

    override val node: Node
        get() = this

    fun requestNewDiagram() {
        model.newDiagram()
    }

    init {
        styleClass.addAll("welcome", "purchase")
        val pane = LayoutHelper.withAlignment(LayoutHelper.withPaddingAll(LayoutHelper.withSpacing(VBox(), 24.0), 40.0), Pos.TOP_LEFT)
        val box = LayoutHelper.withChildren(pane, createTitleBlock(), createCards()).apply {
            // The content is capped at 1100 wide; scrollContent's TOP_CENTER alignment centers it
            // when the viewport is wider.
            maxWidth = 1100.0
        }
        val scrollContent = VBox(box).apply {
            alignment = Pos.TOP_CENTER
        }
        val scrollPane = ScrollPane(scrollContent).apply {
            // Fitting to width makes the content follow the viewport width, so labels wrap instead
            // of scrolling sideways; the horizontal bar is turned off.
            isFitToWidth = true
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            styleClass.add("wallpaper")
        }
        // The scroll pane takes all the height left below the header.
        VBox.setVgrow(scrollPane, Priority.ALWAYS)
        LayoutHelper.withChildren(this, createHeader(), scrollPane)
        // The listener runs on every scene change. onSceneChanged ignores null, so detaching
        // leaves the list as it is and each re-attach rebuilds it.
        sceneProperty().addListener { _, _, scene ->
            onSceneChanged(scene)
        }
    }

    private fun createHeader(): Node {
        val header = LayoutHelper.withPadding(LayoutHelper.withSpacing(HBox(), 15.0), 25.0, 15.0, 25.0, 15.0)
        val box = LayoutHelper.withAlignment(LayoutHelper.withStyles(header, "header"), Pos.CENTER)
        val diagramTitle = Label(strings.text("diagramTitle.text"))
        return LayoutHelper.withChildren(box,
            CssStyler.addStyles(diagramTitle, "h1", "font-4xl"),
            LogoView(),
            strings.graphic("dbschemaLogo")
        )
    }

    private fun createTitleBlock(): VBox {
        val title = CssStyler.addStyles(Label(strings.text("header.title.text")), "font-3xl", "font-bold")
        val subtitle = CssStyler.addStyles(
            Label(strings.text("diagramDescription.text")),
            "font-large",
            "text-muted",
            "line-height-large"
        )
        subtitle.isWrapText = true
        subtitle.maxWidth = 640.0
        val titleBlock = LayoutHelper.withSpacing(VBox(), 10.0)
        return LayoutHelper.withChildren(titleBlock, title, subtitle)
    }

    private fun createCards(): GridPane {
        // The grid gets the create card first and the reopen card second.
        val grid = GridLayoutHelper.withColumns(GridLayoutHelper.withGap(GridPane(), 20.0), "50%, 50%")
        return GridLayoutHelper.withChildren(grid, createCreateCard(), createReopenCard())
    }

    private fun createCreateCard(): VBox {
        val card = createCardBox()
        card.children.add(CssStyler.addStyles(Label(strings.text("createCard.intro.text")), "font-large", "text-muted"))
        card.children.add(CssStyler.addStyles(Label(strings.text("createCard.name.text")), "h1", "font-5xl"))
        card.children.add(createHintLabel(strings.text("createCard.anchor.text")))
        val features = LayoutHelper.withPadding(LayoutHelper.withSpacing(VBox(), 7.0), 14.0, 0.0, 14.0, 0.0)
        // Each key gets ".text" appended, for example createCard.feature1 becomes
        // createCard.feature1.text, giving three bullet rows.
        for (key in listOf("createCard.feature1", "createCard.feature2", "createCard.feature3")) {
            features.children.add(createFeatureRow(strings.text("$key.text")))
        }
        card.children.add(features)
        card.children.add(Divider())
        // The reference is stored for newDiagram, which positions its menu against this button. A
        // maximum width of Double.MAX_VALUE lets the button stretch to the card's width.
        newDiagramButton = strings.button("newDiagram").apply {
            maxWidth = Double.MAX_VALUE
            styleClass.add("main")
        }
        card.children.add(newDiagramButton)
        return card
    }

    private fun createReopenCard(): VBox {
        val card = createCardBox()
        card.children.add(CssStyler.addStyles(Label(strings.text("reopenCard.intro.text")), "font-large", "text-muted"))
        card.children.add(CssStyler.addStyles(Label(strings.text("reopenDiagramTitle.text")), "h1", "font-5xl"))
        card.children.add(createHintLabel(strings.text("reopenDiagramDescription.text")))
        card.children.add(reopenList)
        card.children.add(Divider())
        card.children.add(strings.button("videoTutorials").apply { maxWidth = Double.MAX_VALUE })
        return card
    }

    private fun createCardBox(): VBox {
        val node = LayoutHelper.withPaddingAll(LayoutHelper.withSpacing(VBox(), 10.0), 28.0)
        val card = LayoutHelper.withStyles(node, "pane")
        card.maxWidth = Double.MAX_VALUE
        return card
    }

    private fun createHintLabel(text: String): Label {
        val label = CssStyler.addStyles(Label(text), "font-sm", "text-blue")
        label.isWrapText = true
        // The label wraps, and its minimum height of 20 keeps a short hint from being squeezed
        // below that height.
        label.minHeight = 20.0
        return label
    }

    private fun createFeatureRow(text: String): HBox {
        val bullet = IconRegistry.bulletIcon().createNode(IconKeys.bulletStyle(), IconKeys.bulletSize())
        val label = Label(text)
        label.isWrapText = true
        label.maxWidth = Double.MAX_VALUE
        // The label takes whatever width the bullet leaves, so long feature text wraps inside the
        // row.
        HBox.setHgrow(label, Priority.ALWAYS)
        val row = LayoutHelper.withAlignment(LayoutHelper.withSpacing(HBox(), 10.0), Pos.TOP_LEFT)
        return LayoutHelper.withChildren(row, bullet, label)
    }

    @Action
    fun newDiagram() {
        // Each call creates a new menu holding a placeholder item so it can be shown. The listener
        // replaces the items whenever the showing state changes.
        val contextMenu = ContextMenu()
        // Placeholder item; the real items are filled in when showing changes.
        contextMenu.items.add(MenuItem("generic"))
        contextMenu.showingProperty().addListener(InvalidationListener { observable ->
            populateContextMenu(contextMenu, observable)
        })
        // The menu is placed on the button's top side, offset 40 in each direction.
        contextMenu.show(newDiagramButton, Side.TOP, 40.0, 40.0)
    }

    @Action
    fun videoTutorials() {
        BrowserLauncher.openVideoTutorials(model)
    }

    /**
     * Clears the list and adds one underlined hyperlink per diagram, in the project's order. Each
     * link opens its diagram through reopenDiagram. If the project has no diagrams, a single muted
     * label takes the place of the links.
     */
    fun refreshReopenList() {
        reopenList.children.clear()
        for (diagram in model.project().diagrams) {
            Hyperlink(diagram.name).apply {
                styleClass.add("font-large")
                graphic = IconRegistry.linkIcon().createNode("font-large")
                isUnderline = true
                onAction = EventHandler { reopenDiagram(diagram, it) }
            }.also { reopenList.children.add(it) }
        }
        if (reopenList.children.isEmpty()) {
            reopenList.children.add(CssStyler.addStyles(Label(strings.text("reopenCard.empty.text")), "text-muted"))
        }
    }

    private fun onSceneChanged(scene: javafx.scene.Scene?) {
        if (scene != null) {
            refreshReopenList()
        }
    }

    private fun openDiagram(diagram: Diagram, event: ActionEvent) {
        model.openDiagram(diagram)
    }

    private fun populateContextMenu(contextMenu: ContextMenu, observable: Observable) {
        contextMenu.items.clear()
        // The bundle's newDiagram item and a separator come first, then one "Reopen <name>" item
        // for each diagram.
        contextMenu.items.addAll(model.bundle().menuItems("newDiagram", "separator"))
        for (diagram in model.project().diagrams) {
            val item = MenuItem("Reopen ${diagram.name}")
            item.onAction = EventHandler { openDiagram(diagram, it) }
            contextMenu.items.add(item)
        }
    }

    private fun reopenDiagram(diagram: Diagram, event: ActionEvent) {
        model.openDiagram(diagram)
    }

    override fun createNodeForLicense(): Node {
        val graphic = IconRegistry.diagramIcon().createNode()
        // The id lets CSS rules or scene lookups target this tab graphic.
        graphic.id = "new-diagram-tab"
        return graphic
    }
}
