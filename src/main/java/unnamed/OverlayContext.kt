package unnamed

import javafx.scene.Scene

/** What a [BubbleOverlay] step needs: the tour's texts and the scene whose nodes the steps point at. */
interface OverlayContext {
    /** The text of [key], or null when the tour has none. */
    fun text(key: String): String?

    fun scene(): Scene?
}
