package unnamed

import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

/**
 * Small wrapper that forwards key events to the editor key bindings.
 */
internal class ForwardingKeyHandler(private val delegate: EditorKeyBindings) : EventHandler<KeyEvent> {
    /**
     * Key consumption is left to the bindings; this handler never consumes events itself.
     */
    override fun handle(event: KeyEvent) {
        EditorKeyBindings.dispatchKeyPress(delegate, event)
    }
}
