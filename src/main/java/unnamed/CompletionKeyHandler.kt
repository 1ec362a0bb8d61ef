/*
 * Gives a showing completion popup the first say on each key press: keys it handles are consumed,
 * while Left, Right, Home and End close it and pass on unconsumed.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

internal class CompletionKeyHandler(private val owner: EditorKeyBindings) : EventHandler<Event> {
    fun handleCompletionKey(event: KeyEvent) {
        val popup = owner.controller.completionPopup()
        popup?.takeIf { it.isShowing }?.also {
            when {
                popup.handleKeyEvent(event) -> event.consume()
                event.code in EditorKeyBindings.navigationKeys -> popup.hide()
            }
        }
    }

    override fun handle(event: Event) = handleCompletionKey(event as KeyEvent)
}
