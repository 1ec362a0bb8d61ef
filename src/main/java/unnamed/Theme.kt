package unnamed

import javafx.collections.ListChangeListener
import javafx.scene.Scene
import javafx.stage.Window

/**
 * The look of the windows: a light or a dark stylesheet. The chosen theme is kept in the preferences
 * and applies to every open window; the stored UI scale applies at start.
 */
object Theme {
    const val KEY = "theme"
    const val UI_SCALE_KEY = "UIScaling"
    val names = listOf("light", "dark")

    private var watching = false

    fun current(): String = PreferenceStore.getInstance().get(KEY, "light").takeIf { it in names } ?: "light"

    /** The dark sheet only recolours, so it comes after the light one. */
    private fun stylesheets(): List<String> =
        listOf("theme-light.css", "theme-${current()}.css").distinct().map { Theme::class.java.getResource(it)!!.toExternalForm() }

    /** Gives [scene] the chosen theme; windows opened later get it as well. */
    fun apply(scene: Scene) {
        scene.stylesheets.removeIf { it.contains("/theme-") }
        scene.stylesheets.addAll(0, stylesheets())
        if (!watching) {
            watching = true
            Window.getWindows().addListener(ListChangeListener { change ->
                while (change.next()) change.addedSubList.forEach { w -> w.scene?.let { apply(it) } }
            })
        }
    }

    /** Keeps [name] for the next start and applies it to every open window. */
    fun select(name: String) {
        PreferenceStore.getInstance().set(KEY, name)
        Window.getWindows().forEach { w -> w.scene?.let { apply(it) } }
    }

    /** Applies the stored UI scale ("125%"); it must run before the JavaFX toolkit starts. */
    fun applyUiScale() {
        val percent = PreferenceStore.getInstance().get(UI_SCALE_KEY)?.removeSuffix("%")?.toDoubleOrNull() ?: return
        val scale = (percent / 100).toString()
        System.setProperty("glass.gtk.uiScale", scale)
        System.setProperty("glass.win.uiScale", scale)
    }
}
