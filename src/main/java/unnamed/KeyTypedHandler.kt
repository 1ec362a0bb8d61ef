/*
 * Casts each event to KeyEvent and routes it through the companion's dispatchTyping into the
 * owner's private handleTyping.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

internal class KeyTypedHandler(private val owner: EditorKeyBindings) : EventHandler<Event> {
    fun handleKeyTyped(event: KeyEvent) = EditorKeyBindings.dispatchTyping(owner, event)

    override fun handle(event: Event) = handleKeyTyped(event as KeyEvent)
}
