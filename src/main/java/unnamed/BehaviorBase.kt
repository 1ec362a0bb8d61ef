package unnamed

import javafx.event.EventHandler
import javafx.scene.input.KeyCombination
import javafx.scene.input.KeyEvent

/** Key combinations of a control and what each one does. */
open class BehaviorBase {
    private val bindings = LinkedHashMap<KeyCombination, EventHandler<KeyEvent>>()

    fun put(combination: KeyCombination, handler: EventHandler<KeyEvent>) {
        bindings[combination] = handler
    }

    /** Runs the handler of the first combination that the key press matches. */
    fun dispatchKeyBinding(event: KeyEvent) {
        bindings.entries.firstOrNull { it.key.match(event) }?.value?.handle(event)
    }
}
