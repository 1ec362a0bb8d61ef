/*
 * Shows completion items at an offset supplied by the owner and reports the chosen item to a
 * handler passed with each showCompletions call. Each call refills and sizes the list and selects
 * the first entry. If the popup is not showing yet, it places itself on a later pulse. Keys
 * forwarded through handleKeyEvent move or accept the selection, and cell clicks arrive through
 * fireSelection. A generation counter shared by hide and the deferred show stops a stale show
 * after a hide, and hiding clears the items, handler, filter and tooltip.
 */
package unnamed

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.Tooltip
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.stage.Popup
import javafx.util.Callback

/**
 * Popup that displays completion suggestions.
 */
internal class CompletionPopup(private val owner: EditorBehavior) : Popup() {
    private val listView = ListView<CompletionItem>()
    private val tooltip = Tooltip()
    var filterText: String = ""
        private set
    /**
     * Handler from the latest showCompletions call, whose Boolean is true when Tab accepted the
     * item; it is cleared on hiding, so a click after a hide does nothing.
     */
    private var onSelect: ((CompletionItem, Boolean) -> Unit)? = null
    /**
     * Bumped by every hide and by each deferred show, and a pending runLater only shows the popup
     * if the value has not changed since.
     */
    private var generation = 0

    init {
        isAutoHide = true
        isAutoFix = true
        // Escape is handled in handleKeyEvent, which hides the popup and reports the event as
        // consumed.
        isHideOnEscape = false
        consumeAutoHidingEvents = false
        listView.isFocusTraversable = false
        listView.styleClass.add("completion-popup")
        listView.fixedCellSize = 26.0
        listView.placeholder = Label("No suggestion")
        listView.cellFactory = Callback { _ -> CompletionCell(this) }
        listView.selectionModel.selectedItemProperty().addListener { _, _, item -> updateTooltip(item) }
        content.add(listView)
        onHiding = EventHandler { tooltip.hide(); listView.items.clear(); onSelect = null; filterText = "" }

        val focusedProperty = owner.skinnable?.focusedProperty()
        // Losing focus on the editor control closes the popup, and no listener is added when the
        // owner has no skinnable.
        focusedProperty?.addListener { _, _, focused -> if (focused != true) hide() }
    }

    /**
     * Hides the popup and invalidates any pending show operation.
     */
    override fun hide() {
        generation++
        super.hide()
    }

    /**
     * Shows the given completions; if the popup is not yet showing, it is positioned on a later pulse.
     */
    fun showCompletions(items: List<CompletionItem>, filter: String, selectHandler: (CompletionItem, Boolean) -> Unit) {
        filterText = filter
        onSelect = selectHandler
        listView.items.setAll(items)
        listView.refresh()
        updateSize(items)
        listView.selectionModel.selectFirst()
        listView.scrollTo(0)
        if (isShowing) return
        val currentGeneration = ++generation
        Platform.runLater {
            if (currentGeneration != generation || isShowing) return@runLater
            updatePosition()
        }
    }

    /**
     * Handles navigation and acceptance keys; returns true when the event was consumed.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // With any modifier held, navigation and accept keys close the popup but return false, so
        // the editor still handles the combination.
        if (event.isControlDown || event.isMetaDown || event.isAltDown || event.isShiftDown) {
            return when (event.code) {
                KeyCode.ENTER,
                KeyCode.TAB,
                KeyCode.UP,
                KeyCode.DOWN,
                KeyCode.PAGE_UP,
                KeyCode.PAGE_DOWN,
                KeyCode.ESCAPE -> {
                    hide()
                    false
                }

                else -> false
            }
        }

        return when (event.code) {
            KeyCode.ENTER -> acceptSelected(acceptTab = false)
            KeyCode.TAB -> acceptSelected(acceptTab = true)
            KeyCode.UP -> {
                moveSelection(-1)
                true
            }

            KeyCode.DOWN -> {
                moveSelection(1)
                true
            }

            KeyCode.PAGE_UP -> {
                moveSelection(-12)
                true
            }

            KeyCode.PAGE_DOWN -> {
                moveSelection(12)
                true
            }

            KeyCode.ESCAPE -> {
                hide()
                true
            }

            else -> false
        }
    }

    private fun moveSelection(offset: Int) {
        if (listView.items.isEmpty()) return
        // Clamped at both ends with no wraparound; from index 3, PAGE_UP (-12) lands on index 0.
        val index = (listView.selectionModel.selectedIndex + offset).coerceIn(0, listView.items.size - 1)
        listView.selectionModel.select(index)
        listView.scrollTo(index)
    }

    private fun acceptSelected(acceptTab: Boolean): Boolean {
        val item = listView.selectionModel.selectedItem ?: run {
            // With nothing selected, Enter or Tab closes the popup and leaves the event unconsumed
            // for the editor.
            hide(); return false
        }
        fireSelection(item, acceptTab)
        return true
    }

    internal fun fireSelection(item: CompletionItem, acceptTab: Boolean) {
        onSelect?.invoke(item, acceptTab)
        hide()
    }

    private fun updateSize(items: List<CompletionItem>) {
        // A 30-character entry gives 70 + 30 × 7.5 = 295, which is raised to the 300 minimum, and
        // an empty list uses 20. Height fits 1 to 12 rows of the fixed 26-pixel cell, plus 2.
        val longest = items.maxOfOrNull { it.toString().length + (it.detail()?.length ?: 0) } ?: 20
        listView.prefWidth = (70.0 + longest.toDouble() * 7.5).coerceIn(300.0, 560.0)
        listView.prefHeight = items.size.coerceIn(1, 12) * 26.0 + 2.0
    }

    /**
     * Shows the popup at the owner's offset relative to the control's screen origin.
     */
    private fun updatePosition() {
        val control = owner.skinnable as? EditorControl ?: return
        // Skips showing when the control is hidden, has no scene, or the owner offsets are not
        // positive.
        if (!control.isVisible || control.scene == null || owner.offsetX() <= 0.0 || owner.offsetY() <= 0.0) return
        val origin = control.localToScreen(0.0, 0.0) ?: return
        val x = origin.x + owner.offsetX()
        val y = origin.y + owner.offsetY()
        if (!x.isFinite() || !y.isFinite()) return
        show(control, x, y)
    }

    private fun updateTooltip(item: CompletionItem?) {
        if (!isShowing) return
        val text = item?.unit()?.let { UnitTexts.describe(it, true) }
        if (text.isNullOrBlank()) {
            tooltip.hide()
            return
        }
        tooltip.text = text
        if (!tooltip.isShowing) {
            val control = owner.skinnable as? EditorControl ?: return
            // Placed beside the popup's right edge, level with its top.
            tooltip.show(control, anchorX + width, anchorY)
        }
    }
}
