/*
 * Icon keeps a fixed set of style classes. Each creation call builds a new 16×16 Region carrying
 * "icon", those classes and any extra ones, so stylesheets alone decide what it looks like.
 * IconRegistry creates a new Icon on every call and also hands out plain style-class names.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.layout.Region

/**
 * A placeholder icon: an empty region carrying its style classes (the pictures are not shipped).
 */
class Icon(private vararg val styles: String) {
    /**
     * A new node is made on every call, since a JavaFX node can have only one parent.
     */
    fun createNode(vararg extraStyles: String): Node = Region().apply {
        styleClass.add("icon")
        styleClass.addAll(styles)
        styleClass.addAll(extraStyles)
        setMinSize(16.0, 16.0)
        setPrefSize(16.0, 16.0)
    }

    /**
     * create, node and build all just forward to createNode; graphic calls it with no extra
     * classes.
     */
    fun create(vararg extraStyles: String): Node = createNode(*extraStyles)

    fun node(vararg extraStyles: String): Node = createNode(*extraStyles)

    fun build(vararg extraStyles: String): Node = createNode(*extraStyles)

    fun graphic(): Node = createNode()
}

typealias IconSet = Icon

/** The program's icons. */
object IconRegistry {
    fun bulletIcon() = Icon("icon-bullet")
    fun diagramIcon() = Icon("icon-diagram")
    fun updateIcon() = Icon("icon-update")
    fun editIcon() = Icon("icon-edit")
    fun linkIcon() = Icon("icon-link")
    fun includedIcon() = Icon("icon-included")
    fun excludedIcon() = Icon("icon-excluded")
    fun tabIcon() = Icon("icon-tab")
    fun closeIcon() = Icon("icon-close")
    fun nextIcon() = Icon("icon-next")

    /** The icon of a picture file, named after it. */
    fun icon(path: String) = Icon("icon-" + path.substringAfterLast('/').substringBefore('.'))

    /**
     * These return style-class names, not icons. iconStyle, iconStyleClass and bulletSize all give
     * "icon-small".
     */
    fun positiveStyle() = "text-green"
    fun negativeStyle() = "text-red"
    fun iconStyle() = "icon-small"
    fun iconStyleClass() = "icon-small"
    fun primaryStyle() = "icon-primary"
    fun secondaryStyle() = "icon-secondary"
    fun bulletStyle() = "text-blue"
    fun bulletSize() = "icon-small"
}

typealias IconKeys = IconRegistry
typealias TabGraphics = IconRegistry
typealias IconFactory = IconRegistry
