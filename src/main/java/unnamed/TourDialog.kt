package unnamed

import com.wisecoders.dbschema.tips.tips.QuickTour
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.stage.Modality

/**
 * Runs a tour over [ownerScene]: a tour shown as bubbles starts at its first step on the window;
 * any other is shown here, one step at a time, without blocking the window.
 */
class TourDialog(private val ownerScene: Scene, private val tour: QuickTour) :
    BaseDialog(ownerScene.window, Modality.NONE), OverlayContext {

    private val prefix = tour.type.keyPrefix
    private val steps = generateSequence(0) { it + 1 }.takeWhile { !text("$prefix$it.text").isNullOrBlank() }.count()
    private val label = Label().apply { isWrapText = true; prefWidth = 420.0; minHeight = 80.0 }.styled("font-large")
    private var index = 0

    init {
        if (tour.overlay) {
            BubbleOverlay(this, prefix, 0)
        } else {
            prepare()
            show()
        }
    }

    override fun text(key: String): String? = tour.text(key)

    override fun scene(): Scene = ownerScene

    override fun createContentPane(): Node {
        showStep(0)
        return label.withPadding(16.0)
    }

    override fun createButtons() {
        addActionButton("previous")
        addActionButton("next")
        addCloseButton()
    }

    private fun showStep(i: Int) {
        index = if (steps == 0) 0 else (i + steps) % steps
        label.text = text("$prefix$index.text") ?: ""
        headerText = rx.text("step.text", index + 1, steps)
    }

    @ActionBinding
    fun next() = showStep(index + 1)

    @ActionBinding
    fun previous() = showStep(index - 1)

    override fun apply(): DialogResult = DialogResult.CLOSE
}
