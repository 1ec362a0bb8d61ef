/*
 * Casts each event to KeyEvent and passes it to the owner's dispatchKeyBinding, for the editor's
 * KEY_PRESSED events.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

internal class KeyPressHandler(private val owner: EditorKeyBindings) : EventHandler<Event> {
    fun handleKeyPressed(event: KeyEvent) = owner.dispatchKeyBinding(event)

    override fun handle(event: Event) = handleKeyPressed(event as KeyEvent)
}
