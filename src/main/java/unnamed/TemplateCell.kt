package unnamed

import javafx.scene.control.ListCell

/** Shows a template's prompt in the template list. */
class TemplateCell : ListCell<TemplateItem>() {
    override fun updateItem(item: TemplateItem?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty || item == null) null else item.prompt()
    }
}
