package unnamed

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.layout.HBox

/** A pane that the project window shows as a tab: its title, where the tab sits, and its graphic. */
interface LicenseTab {
    val title: String
    val tabAlignment: String
    val position: TabPosition
    val isCollapsed: Boolean get() = false
    val isSelected: Boolean get() = false
    val node: Node
    fun createNodeForLicense(): Node
}

/** Where a tab sits in the tab pane. */
enum class TabPosition { TOP, BOTTOM }

/** A horizontal line between the parts of a card. */
class Divider : Separator() {
    init {
        styleClass.add("divider")
    }
}

/** The product's logo: its mark and name. */
class LogoView : HBox(6.0) {
    init {
        styleClass.add("logo")
        children.addAll(Icon("icon-logo").createNode(), Label(ProductInfo.productName()).styled("font-bold"))
    }
}

/** A plan card: its text prefix, whether it is highlighted, its button's action and its feature rows (included, text key). */
data class PlanSpec(
    val prefix: String,
    val featured: Boolean,
    val action: String?,
    val features: List<Pair<Boolean, String>>,
)

/** The kinds of license notice. */
enum class NoticeType { NO_RENEWAL_WHILE_LICENSED, NO_RENEWAL_WHILE_UNLICENSED, REFRESH_FAILED, REFRESH_SUCCEEDED }
