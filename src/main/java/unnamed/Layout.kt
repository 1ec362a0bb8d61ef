/*
 * Kotlin extension functions that configure a node and return that same node, so the calls can be
 * chained. Many of them are just other names for one another. The GridPane helpers set gaps,
 * column constraints and cell placement from short text or integer specifications. LayoutHelper
 * offers the same operations as plain calls for code that does not use the extension syntax.
 */
package unnamed

import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Dialog
import javafx.scene.control.TableView
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/** The gap between controls when none is given. */
const val DEFAULT_GAP = 8.0

/**
 * Classes are appended to the node's styleClass list; a class that is already there is added
 * again.
 */
fun <T : Node> T.withStyles(vararg styles: String): T = apply { styleClass.addAll(styles) }

fun <T : Node> T.styled(vararg styles: String): T = withStyles(*styles)

fun <T : Node> T.styleClasses(vararg styles: String): T = withStyles(*styles)

/** The style of text areas and lists in dialogs. */
fun <T : Node> T.applyStyle(): T = withStyles("dialog-text")

/**
 * Null nodes are skipped, so optional children can be passed inline.
 */
fun <T : Pane> T.withChildren(vararg nodes: Node?): T = apply { children.addAll(nodes.filterNotNull()) }

fun <T : Pane> T.content(vararg nodes: Node?): T = withChildren(*nodes)

fun <T : Pane> T.withChild(node: Node): T = withChildren(node)

fun <T : Pane> T.addAll(nodes: List<Node>): T = apply { children.addAll(nodes) }

infix fun <T : Pane> T.add(node: Node): T = withChildren(node)

fun <T : Pane> T.asButtonBar(): T = withStyles("button-bar")

/**
 * Missing sides copy their opposite, as in CSS. withPadding(12.0) gives 12 on all sides.
 * withPadding(4.0, 8.0) gives top 4, right 8, bottom 4, left 8. With no arguments every side is
 * DEFAULT_GAP.
 */
fun <T : Region> T.withPadding(top: Double = DEFAULT_GAP, right: Double = top, bottom: Double = top, left: Double = right): T =
    apply { padding = Insets(top, right, bottom, left) }

fun <T : Region> T.padding(top: Double, right: Double, bottom: Double, left: Double): T = withPadding(top, right, bottom, left)

infix fun <T : Region> T.pad(all: Double): T = withPadding(all)

/**
 * Only VBox, HBox and GridPane get a gap; a GridPane gets it both across and down. Any other Pane
 * is returned unchanged.
 */
fun <T : Pane> T.withSpacing(gap: Double = DEFAULT_GAP): T = apply {
    when (this) {
        is VBox -> spacing = gap
        is HBox -> spacing = gap
        is GridPane -> { hgap = gap; vgap = gap }
    }
}

infix fun <T : Pane> T.spaced(gap: Double): T = withSpacing(gap)

/**
 * Only VBox, HBox, StackPane and GridPane take the alignment; any other Pane is returned
 * unchanged.
 */
fun <T : Pane> T.aligned(pos: Pos): T = apply {
    when (this) {
        is VBox -> alignment = pos
        is HBox -> alignment = pos
        is StackPane -> alignment = pos
        is GridPane -> alignment = pos
    }
}

infix fun <T : Pane> T.align(pos: Pos): T = aligned(pos)

/** A grid with the default gaps. */
fun GridPane.configure(): GridPane = withSpacing()

fun GridPane.gaps(gap: Double): GridPane = withSpacing(gap)

/** Column widths as "50%, 50%": each a percentage of the width. */
fun GridPane.columnWidths(spec: String): GridPane = apply {
    // "50%, 50%" makes two columns with percentWidth 50 each. The % sign is optional, so "30,70"
    // also works. A part that is not a number throws NumberFormatException. Any earlier
    // constraints are replaced.
    columnConstraints.setAll(spec.split(",").map { ColumnConstraints().apply { percentWidth = it.trim().removeSuffix("%").toDouble() } })
}

/** Column kinds: [FILL] takes the room left, [PREFERRED] its preferred width. */
fun GridPane.columns(vararg kinds: Int): GridPane = apply {
    // Every kind other than FILL, including PREFERRED, gets default ColumnConstraints. Earlier
    // constraints are replaced.
    columnConstraints.setAll(kinds.map { kind ->
        ColumnConstraints().apply { if (kind == FILL) { hgrow = Priority.ALWAYS; isFillWidth = true } }
    })
}

/**
 * Both are negative markers compared by columns.
 */
const val FILL = -1
const val PREFERRED = -2

/** The nodes side by side in the first row. */
fun GridPane.cells(vararg nodes: Node): GridPane = apply { nodes.forEachIndexed { i, node -> add(node, i, 0) } }

/**
 * Places [node] by [spec]: "column,row,h,v" or "column,row,lastColumn,lastRow,h,v", where h is
 * l, c, r or f (fill) and v is t, c, b or f.
 */
fun GridPane.place(node: Node, spec: String): GridPane = apply {
    // "1,0,2,0,f,c" has six parts, so it spans: column 1, row 0, column span 2 - 1 + 1 = 2, row
    // span 1, filling across and centred down. "0,1,l,c" has four parts and takes a single cell.
    val parts = spec.split(",").map { it.trim() }
    val column = parts[0].toInt()
    val row = parts[1].toInt()
    val span = parts.size == 6
    val h = parts[if (span) 4 else 2]
    val v = parts[if (span) 5 else 3]
    add(node, column, row, if (span) parts[2].toInt() - column + 1 else 1, if (span) parts[3].toInt() - row + 1 else 1)
    // "f" maps to a null alignment here and is handled below by letting the node grow.
    GridPane.setHalignment(node, when (h) { "l" -> HPos.LEFT; "r" -> HPos.RIGHT; "c" -> HPos.CENTER; else -> null })
    GridPane.setValignment(node, when (v) { "t" -> VPos.TOP; "b" -> VPos.BOTTOM; "c" -> VPos.CENTER; else -> null })
    // Raising maxWidth lets a Region actually stretch when its maximum defaults to its preferred
    // size.
    if (h == "f") { GridPane.setHgrow(node, Priority.ALWAYS); GridPane.setFillWidth(node, true); (node as? Region)?.maxWidth = Double.MAX_VALUE }
    if (v == "f") { GridPane.setVgrow(node, Priority.ALWAYS); GridPane.setFillHeight(node, true); (node as? Region)?.maxHeight = Double.MAX_VALUE }
}

/** The layout helpers as plain calls. */
object LayoutHelper {
    fun <T : Region> withPadding(node: T, top: Double = DEFAULT_GAP, right: Double = top, bottom: Double = top, left: Double = right): T =
        node.withPadding(top, right, bottom, left)

    fun <T : Region> withPaddingAll(node: T, all: Double): T = node.withPadding(all)

    fun <T : Pane> withSpacing(node: T, gap: Double = DEFAULT_GAP): T = node.withSpacing(gap)

    fun <T : Pane> withAlignment(node: T, pos: Pos): T = node.aligned(pos)

    fun <T : Pane> centered(node: T): T = node.aligned(Pos.CENTER)

    fun <T : Pane> withChildren(node: T, vararg children: Node?): T = node.withChildren(*children)

    fun <T : Pane> wrap(node: T, child: Node): T = node.withChildren(child)

    fun <T : Node> withStyles(node: T, vararg styles: String): T = node.withStyles(*styles)

    fun <T : Node> addStyles(node: T, vararg styles: String): T = node.withStyles(*styles)

    fun <T : Node> addStyleClasses(node: T, styles: Array<String>): T = node.withStyles(*styles)

    /** Lets [node] grow to take the room left in its box. */
    fun <T : Node> growing(node: T): T = node.apply {
        // Both are set; only the one matching the parent's box type has an effect. Only the
        // maximum width is raised.
        HBox.setHgrow(this, Priority.ALWAYS)
        VBox.setVgrow(this, Priority.ALWAYS)
        (this as? Region)?.maxWidth = Double.MAX_VALUE
    }

    fun withColumns(grid: GridPane, spec: String): GridPane = grid.columnWidths(spec)

    fun withColumns(grid: GridPane, kinds: IntArray): GridPane = grid.columns(*kinds)

    fun columns(grid: GridPane, kinds: IntArray): GridPane = grid.columns(*kinds)

    /** [grid] with the default gaps. */
    fun prepare(grid: GridPane): GridPane = grid.configure()

    fun withGap(grid: GridPane, gap: Double = DEFAULT_GAP): GridPane = grid.gaps(gap)

    fun withChildren(grid: GridPane, vararg nodes: Node): GridPane = grid.cells(*nodes)

    fun add(grid: GridPane, node: Node, spec: String): GridPane = grid.place(node, spec)

    /** Gives the columns of [table] these fractions of its width. */
    fun setColumnWidths(table: TableView<*>, fractions: DoubleArray) {
        // With fractions [0.3, 0.7] on a 500-pixel table, the columns get 150 and 350 pixels. The
        // binding keeps following later resizes. Columns beyond the array stay unbound, and extra
        // fractions are ignored.
        table.columns.forEachIndexed { i, column ->
            if (i < fractions.size) column.prefWidthProperty().bind(table.widthProperty().multiply(fractions[i]))
        }
    }

    fun sceneOf(dialog: Dialog<*>): Scene = dialog.dialogPane.scene
}

/**
 * These are other names for LayoutHelper.
 */
typealias GridLayoutHelper = LayoutHelper
typealias GridBuilder = LayoutHelper
typealias CssStyler = LayoutHelper
