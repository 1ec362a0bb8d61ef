/*
 * Shows one step of a chain of hint bubbles over the current scene. Each step reads its text and
 * the selector of its anchor node from bundle keys built as keyPrefix plus index plus a suffix.
 * The constructor builds the bubble (text, close link, an optional next link and an arrow) and
 * immediately attaches itself to the anchor's scene root, so creating an instance is all it takes
 * to show it. The next link hides this bubble and creates the overlay for the next step whose
 * anchor exists. Placement is computed by computePopoverPosition in the root's coordinate space.
 */
package unnamed

import javafx.animation.FadeTransition
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Control
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

class BubbleOverlay(
    private val bundle: OverlayContext,
    private val keyPrefix: String,
    private val index: Int = 0,
) : VBox() {
    private val grid: GridPane

    init {
        styleClass.add("bubble-overlay")
        alignment = Pos.TOP_CENTER
        // Unmanaged, so the root Pane's layout neither moves nor resizes it; positionNear sizes it
        // with autosize and places it with relocate.
        isManaged = false
        maxWidth = 420.0

        // A missing text key gives an empty label rather than failing.
        val text = bundle.text("${keyPrefix}${index}.text") ?: ""
        val label: Control = if (text.startsWith("<html>")) {
            HintLabel(text, false).apply { styleClass.add("popover-label") }
        } else {
            Label(text).apply {
                isWrapText = true
                styleClass.add("popover-label")
            }
        }

        val closeLink = Hyperlink(null, IconRegistry.closeIcon().createNode()).apply {
            styleClass.addAll("no-padding", "color-aqua")
            setOnAction { hide() }
        }

        grid = GridPane().configure()
            .columns(FILL, PREFERRED)
            .place(label, "0,0,0,1,c,c")
            .place(closeLink, "1,0,c,t")

        // Worked out once, at construction: the next link appears only if a later step's anchor is
        // already in the scene now.
        val nextIndex = findNextStepIndex()
        if (nextIndex > -1) {
            grid.place(
                Hyperlink(null, IconRegistry.nextIcon().createNode()).apply {
                    styleClass.addAll("no-padding", "color-aqua")
                    contentDisplay = ContentDisplay.RIGHT

                    setOnAction {
                        hide()
                        // The new overlay is not stored anywhere; its own init attaches and fades
                        // it in.
                        BubbleOverlay(bundle, keyPrefix, nextIndex)
                    }
                },
                "1,1,c,b"
            )
        }

        val arrow = Region().apply {
            styleClass.add("bubble-overlay-arrow")
            minWidth = 16.0
            minHeight = 8.0
            prefWidth = 16.0
            prefHeight = 8.0
            maxWidth = 16.0
            maxHeight = 8.0
            // The one-pixel shift and the lower viewOrder draw the arrow on top of the box's top
            // edge.
            translateY = 1.0
            viewOrder = -1.0
        }

        val box = LayoutHelper.wrap(StackPane(), grid)
        box.styleClass.add("bubble-overlay-box")

        children.addAll(arrow, box)

        // If the scene is missing or the lookup finds nothing, showAnchoredTo returns and the
        // bubble is never attached.
        showAnchoredTo(bundle.scene()?.lookup(bundle.text("${keyPrefix}${index}.nodeId")))
    }

    /** Returns the index of the next step whose anchor node is present, or -1 when the steps run out. */
    fun findNextStepIndex(): Int {
        var i = index + 1
        while (true) {
            // Stops at the first step with blank text. Steps whose anchor is absent are skipped:
            // from index 0, with step 1's node missing and step 2's present, this returns 2.
            if (bundle.text("${keyPrefix}${i}.text").isNullOrBlank()) return -1
            if (bundle.scene()?.lookup(bundle.text("${keyPrefix}${i}.nodeId")) != null) return i
            i++
        }
    }

    fun showAnchoredTo(anchor: Node?) {
        if (anchor == null) return
        // Only a Pane root can take the bubble; otherwise nothing is shown.
        val root = anchor.scene?.root as? Pane ?: return
        // Starts invisible so it does not flash at a wrong place before the fade.
        opacity = 0.0
        root.children.add(this)
        // CSS must be applied before autosize so styled padding and sizes are measured.
        applyCss()
        positionNear(anchor, root)
        // Positions again on the next pulse, after layout has run, in case the first measurement
        // was off.
        Platform.runLater { positionNear(anchor, root) }
        FadeTransition(Duration.millis(250.0), this).apply {
            fromValue = 0.0
            toValue = 1.0
            play()
        }
    }

    fun hide() {
        FadeTransition(Duration.millis(150.0), this).apply {
            toValue = 0.0
            // Detaches only after the fade ends; if it is already detached, parent is null and
            // nothing happens.
            setOnFinished { (parent as? Pane)?.children?.remove(this@BubbleOverlay) }
            play()
        }
    }

    private fun positionNear(anchor: Node, container: Pane) {
        autosize()
        // Converts the anchor's bounds from its own space, via scene coordinates, into the
        // container's space.
        val bounds = container.sceneToLocal(anchor.localToScene(anchor.boundsInLocal)) ?: return
        val pos = computePopoverPosition(
            bounds, width, height, container.width, container.height
        )
        relocate(pos.x, pos.y)
    }
}
