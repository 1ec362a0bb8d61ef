/*
 * Turns key events on the editor control into caret moves, selection changes and text edits. The
 * constructor installs a completion filter, then a table of key combinations mapped to handlers,
 * then three key handlers. Most table entries end in finishEdit, which clamps the caret, refreshes
 * the view and consumes the event. handleKeyPress covers navigation and deletion keys.
 * handleTyping inserts text and is reached both from KEY_TYPED events and from Tab key presses.
 * The editor is read fresh from the controller's skinnable each time, and changes are reported
 * back to the controller.
 */
package unnamed

import java.util.function.Predicate
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.input.KeyEvent

class EditorKeyBindings(val controller: EditorBehavior) : BehaviorBase() {

    /**
     * isPlainTextKey reads as (no Ctrl and no Meta) || (Alt allowed && !Meta && Alt), because &&
     * binds tighter than ||. For example, Ctrl+Alt+Q with AltGraph allowed passes through the
     * second part.
     */
    private val filter: Predicate<KeyEvent> = Predicate { isPlainTextKey(it) }

    /**
     * Read and cast on each access, so a skinnable that is not an EditorControl throws
     * ClassCastException at first use, which is already in the constructor.
     */
    private val editor: EditorControl get() = controller.skinnable as EditorControl

    companion object {
        val navigationKeys: Set<KeyCode> = setOf(KeyCode.LEFT, KeyCode.RIGHT, KeyCode.HOME, KeyCode.END)

        private val isCharacterKey: (KeyEvent) -> Boolean = { isTypedCharacter(it.character) }
        /**
         * Tests the KeyCode's integer value with Character.isSupplementaryCodePoint, so key codes
         * at 0x10000 or above are rejected.
         */
        private val isBmpCharacter: (KeyEvent) -> Boolean = { !Character.isSupplementaryCodePoint(it.code.code) }

        // Keys without Ctrl/Meta count as text; on some platforms Alt-modified keys also produce text
        private fun isPlainTextKey(event: KeyEvent): Boolean =
                (!event.isControlDown && !event.isMetaDown) ||
                (EditorControl.allowsAltGraph() || EditorControl.allowsAltCharacters()) && !event.isMetaDown && event.isAltDown

        /**
         * Companion members may call the outer class's private methods, which lets same-package
         * handlers reach handleTyping and handleKeyPress.
         */
        fun dispatchTyping(owner: EditorKeyBindings, event: KeyEvent) = owner.handleTyping(event)

        fun dispatchKeyPress(owner: EditorKeyBindings, event: KeyEvent) = owner.handleKeyPress(event)
    }

    init {
        // Added as a filter, it runs in the capture phase before KEY_PRESSED handlers on the
        // editor, so a key the popup consumes never reaches the handlers added below.
        editor.addEventFilter(KeyEvent.KEY_PRESSED, CompletionKeyHandler(this))

        val copyHandler = EventHandler<KeyEvent> {
            editor.copy()
            finishEdit(it)
        }
        // A KeyCodeCombination matches only when its listed modifiers are down and all others are
        // up, so Shortcut+C does not fire for Shortcut+Shift+C. SHORTCUT means Meta on macOS and
        // Ctrl elsewhere.
        put(KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN), copyHandler)
        put(KeyCodeCombination(KeyCode.INSERT, KeyCombination.SHORTCUT_DOWN), copyHandler)

        // CONTROL_DOWN makes this Ctrl+Space on every platform, macOS included. When there is no
        // completer, the event is left unconsumed.
        put(KeyCodeCombination(KeyCode.SPACE, KeyCombination.CONTROL_DOWN), EventHandler<KeyEvent> {
            val completer = controller.completer()
            if (completer != null) {
                completer.complete(editor, controller.completionContext(), false)
                finishEdit(it)
            }
        })

        put(KeyCodeCombination(KeyCode.A, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> {
            editor.model().selectAllText()
            finishEdit(it)
        })

        val pasteHandler = EventHandler<KeyEvent> {
            editor.paste()
            finishEdit(it)
        }
        put(KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN), pasteHandler)
        put(KeyCodeCombination(KeyCode.INSERT, KeyCombination.SHIFT_DOWN), pasteHandler)

        val cutHandler = EventHandler<KeyEvent> {
            editor.clipboardCut()
            finishEdit(it)
        }
        put(KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN), cutHandler)
        // Shift+Delete is taken by cut, which is why the DELETE branch of handleKeyPress skips
        // events with Shift down.
        put(KeyCodeCombination(KeyCode.DELETE, KeyCombination.SHIFT_DOWN), cutHandler)

        put(KeyCodeCombination(KeyCode.D, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> {
            editor.model().duplicate()
            finishEdit(it)
        })

        val undoHandler = EventHandler<KeyEvent> {
            editor.model().undo()
            // Undo and redo can move the caret without any navigation key, so caretMoved is called
            // before finishEdit clamps and redraws.
            controller.caretMoved()
            finishEdit(it)
        }
        put(KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN), undoHandler)
        // Alt+Backspace undoes, which is why the BACK_SPACE branch of handleKeyPress ignores
        // events with Alt down.
        put(KeyCodeCombination(KeyCode.BACK_SPACE, KeyCombination.ALT_DOWN), undoHandler)

        val redoHandler = EventHandler<KeyEvent> {
            editor.model().redo()
            controller.caretMoved()
            finishEdit(it)
        }
        put(KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN), redoHandler)
        put(KeyCodeCombination(KeyCode.BACK_SPACE, KeyCombination.ALT_DOWN, KeyCombination.SHIFT_DOWN), redoHandler)
        put(KeyCodeCombination(KeyCode.Y, KeyCombination.SHORTCUT_DOWN), redoHandler)

        put(KeyCodeCombination(KeyCode.U, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN), EventHandler<KeyEvent> {
            editor.toggleCase()
            finishEdit(it)
        })

        put(KeyCodeCombination(KeyCode.UP, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> {
            controller.view().scrollBy(-10.0)
            finishEdit(it)
        })
        put(KeyCodeCombination(KeyCode.DOWN, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> {
            controller.view().scrollBy(10.0)
            finishEdit(it)
        })
        put(KeyCodeCombination(KeyCode.RIGHT, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> {
            moveWordForward(false)
            finishEdit(it)
        })
        put(KeyCodeCombination(KeyCode.RIGHT, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN), EventHandler<KeyEvent> {
            moveWordForward(true)
            finishEdit(it)
        })
        put(KeyCodeCombination(KeyCode.LEFT, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> {
            moveWordBackward(false)
            finishEdit(it)
        })
        put(KeyCodeCombination(KeyCode.LEFT, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN), EventHandler<KeyEvent> {
            moveWordBackward(true)
            finishEdit(it)
        })
        put(KeyCodeCombination(KeyCode.HOME, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> {
            moveToDocStart(false)
            finishEdit(it)
        })
        put(KeyCodeCombination(KeyCode.END, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> {
            // The Integer.MAX_VALUE column used by moveToDocEnd is brought back within the line by
            // finishEdit's clamp.
            moveToDocEnd(false)
            finishEdit(it)
        })
        put(KeyCodeCombination(KeyCode.HOME, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN), EventHandler<KeyEvent> {
            moveToDocStart(true)
            finishEdit(it)
        })
        put(KeyCodeCombination(KeyCode.END, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN), EventHandler<KeyEvent> {
            moveToDocEnd(true)
            finishEdit(it)
        })

        // These entries skip finishEdit, so they neither clamp nor redraw and leave the event
        // unconsumed.
        put(KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> { controller.showReplace() })
        put(KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> { controller.showFind() })
        put(KeyCodeCombination(KeyCode.G, KeyCombination.SHORTCUT_DOWN), EventHandler<KeyEvent> { controller.showGoToLine() })
        put(KeyCodeCombination(KeyCode.ESCAPE), EventHandler<KeyEvent> { editor.escape() })
        put(KeyCodeCombination(KeyCode.F3), EventHandler<KeyEvent> { editor.find(true, true, true, true) })
        // Differs from plain F3 only in the first find argument, which is false instead of true.
        put(KeyCodeCombination(KeyCode.F3, KeyCombination.SHIFT_DOWN), EventHandler<KeyEvent> { editor.find(false, true, true, true) })

        editor.addEventHandler(KeyEvent.KEY_PRESSED, KeyPressHandler(this))
        editor.addEventHandler(KeyEvent.KEY_TYPED, KeyTypedHandler(this))
        editor.addEventHandler(KeyEvent.KEY_PRESSED, ForwardingKeyHandler(this))
    }

    /**
     * Clamp runs first so that updateCaret and redraw work from the clamped caret, and consume
     * stops further propagation.
     */
    private fun finishEdit(event: KeyEvent) {
        editor.model().caret().clamp()
        controller.updateCaret()
        controller.redraw()
        event.consume()
    }

    private fun handleKeyPress(event: KeyEvent) {
        // Tab goes to handleTyping, then reaches the else branch below and returns, skipping the
        // shared tail.
        if (event.code == KeyCode.TAB) {
            handleTyping(event)
            event.consume()
        }
        when (event.code) {
            KeyCode.HOME -> moveToLineStart(false)
            KeyCode.END -> moveToLineEnd(false)
            KeyCode.PAGE_UP, KeyCode.PAGE_DOWN -> {
                // With a pageSize of 25, PAGE_UP moves the caret by -25 and PAGE_DOWN by +25, in
                // the same first moveBy argument that UP and DOWN step by 1.
                val direction = if (event.code == KeyCode.PAGE_UP) -1 else 1
                editor.model().caret().moveBy(direction * controller.pageSize(), 0)
                controller.caretMoved()
            }
            KeyCode.DELETE -> {
                if (editor.model().isEditable() && !event.isShiftDown) {
                    // If deleteSelection returns false, a single forward deletion runs and only
                    // the caret's line is reported. The listener's deleted() is called in both
                    // cases.
                    if (!controller.deleteSelection()) {
                        editor.model().deleteForward()
                        controller.lineChanged(editor.model().caret().line())
                    }
                    controller.typingListener().deleted()
                }
            }
            KeyCode.BACK_SPACE -> {
                if (editor.model().isEditable() && !event.isAltDown) {
                    // With Shortcut and no selection, moveWordBackward(true) runs before the deletion
                    // below.
                    if (event.isShortcutDown && !editor.model().hasSelection()) {
                        moveWordBackward(true)
                    }
                    if (!controller.deleteSelection()) {
                        editor.model().deleteBackward()
                        controller.lineChanged(editor.model().caret().line())
                    }
                    controller.typingListener().deleted()
                }
            }
            KeyCode.ESCAPE -> editor.model().select(editor.model().caret(), editor.model().caret())
            KeyCode.ENTER -> {
                // A read-only editor shows the notification instead. The deleteSelection result is
                // ignored, and the tail still runs.
                if (editor.model().isEditable()) {
                    controller.deleteSelection()
                    editor.model().insertLineBreak()
                    controller.view().lineInserted()
                } else showReadOnlyNotification()
            }
            KeyCode.DOWN -> {
                // Returning here skips the tail, so the caret is not clamped and the event is not
                // consumed.
                if (event.isShortcutDown) {
                    controller.view().scrollBy(10.0)
                    return
                }
                editor.model().caret().moveBy(1, 0)
            }
            KeyCode.UP -> {
                if (event.isShortcutDown) {
                    controller.view().scrollBy(-10.0)
                    return
                }
                editor.model().caret().moveBy(-1, 0)
            }
            // With Ctrl down this branch does nothing, yet the tail still runs and consumes the
            // event.
            KeyCode.LEFT -> if (!event.isControlDown) {
                editor.model().caret().step(false)
            }
            KeyCode.RIGHT -> if (!event.isControlDown) {
                editor.model().caret().step(true)
            }
            else -> return
        }
        editor.model().caret().clamp()
        if (event.isShiftDown && event.code != KeyCode.DELETE && event.code != KeyCode.BACK_SPACE) {
            editor.model().selection().end().set(editor.model().caret())
        } else {
            editor.model().select(editor.model().caret(), editor.model().caret())
        }
        controller.revealCaret()
        controller.updateCaret()
        controller.redraw()
        event.consume()
    }

    private fun handleTyping(event: KeyEvent) {
        // Without editing allowed, nothing is inserted and the event stays unconsumed.
        if (!editor.model().isEditable()) {
            showReadOnlyNotification()
            return
        }
        // Tab with a selection indents it, or unindents it when Shift is down. Without a selection
        // it inserts tabSize spaces, for example four for tabSize 4, even with Shift down.
        if (event.code == KeyCode.TAB) {
            if (editor.model().hasSelection()) {
                if (event.isShiftDown) {
                    editor.model().unindent()
                } else {
                    editor.model().indent()
                }
            } else {
                insertText(" ".repeat(editor.model().tabSize()))
            }
        } else if (filter.and { isCharacterKey(it) }.and { isBmpCharacter(it) }.test(event)) {
            insertText(event.character)
        }
        // This tail runs for every editable event, even when nothing was inserted, so such events
        // are still consumed.
        controller.revealCaret()
        controller.updateCaret()
        controller.redraw()
        event.consume()
    }

    private fun showReadOnlyNotification() {
        // Shown only when PreferenceStore.shouldNotify allows it for this key.
        if (PreferenceStore.shouldNotify("readOnlyNotification", 4)) {
            editor.notifications().show(editor.scene, "readOnlyNotification")
        }
    }

    private fun insertText(s: String) {
        // deleteSelection runs before insert, and afterwards the selection collapses onto the
        // caret, where the insertion ended.
        controller.deleteSelection()
        editor.model().insert(s)
        editor.model().select(editor.model().caret(), editor.model().caret())
        controller.lineChanged(editor.model().caret().line())
        controller.typingListener().inserted(s)
    }

    private fun moveWordForward(select: Boolean) {
        editor.model().moveWordForward(select)
        controller.caretMoved()
    }

    private fun moveWordBackward(select: Boolean) {
        editor.model().moveWordBackward(select)
        controller.caretMoved()
    }

    private fun moveToLineStart(select: Boolean) {
        if (select) editor.model().select(editor.model().caret(), TextPosition(editor.model().caret().line(), 0))
        // With select true the selection is set before the caret moves. handleKeyPress passes
        // false and sets the selection in its tail instead.
        editor.model().caret().moveTo(editor.model().caret().line(), 0)
        controller.caretMoved()
    }

    private fun moveToLineEnd(select: Boolean) {
        if (select) editor.model().select(editor.model().caret(), TextPosition(editor.model().caret().line(), Integer.MAX_VALUE))
        // Integer.MAX_VALUE is a column past any line end. handleKeyPress's tail and finishEdit
        // clamp the caret afterwards.
        editor.model().caret().moveTo(editor.model().caret().line(), Integer.MAX_VALUE)
        controller.caretMoved()
    }

    private fun moveToDocStart(select: Boolean) {
        if (select) editor.model().select(editor.model().caret(), TextPosition(0, 0))
        editor.model().caret().moveTo(0, 0)
        controller.caretMoved()
    }

    private fun moveToDocEnd(select: Boolean) {
        if (select) editor.model().select(editor.model().caret(), TextPosition(editor.model().lastLine(), Integer.MAX_VALUE))
        editor.model().caret().moveTo(editor.model().lastLine(), Integer.MAX_VALUE)
        controller.caretMoved()
    }
}
