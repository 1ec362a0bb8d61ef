package unnamed

import com.wisecoders.dbschema.schema.Project
import javafx.event.Event
import javafx.scene.Scene
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.StackPane
import javafx.stage.Stage
import org.junit.jupiter.api.Test

class TmpEditorShotTest {
    @Test
    fun shot() {
        val project = Project("p")
        project.schema("sales").createTable("customers").apply { createColumn("customer_id", "int"); createColumn("name", "text") }
        val e = FxTest.run {
            val e = EditorControl("select *\nfrom customers c\nwhere c.na", true)
            val stage = Stage(); stage.scene = Scene(StackPane(e), 500.0, 300.0); stage.show()
            e.requestFocus()
            e.behavior().setCompleter(SqlCompleter(project))
            e.model().caret().moveTo(2, 10)
            e.model().select(TextPosition(0, 0), TextPosition(0, 6))
            e.behavior().redraw()
            Event.fireEvent(e, KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.SPACE, false, true, false, false))
            e
        }
        Thread.sleep(500)
        FxTest.run {
            val w = e.scene.window
            println("SHOT showing=" + e.behavior().completionPopup().isShowing + " x=" + e.behavior().offsetX() + " y=" + e.behavior().offsetY() + " focused=" + e.isFocused)
            val fx = javafx.scene.robot.Robot().getScreenCapture(null, w.x, w.y, 700.0, 500.0)
            val img = java.awt.image.BufferedImage(700, 500, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            for (x in 0 until 700) for (y in 0 until 500) img.setRGB(x, y, fx.pixelReader.getArgb(x, y))
            javax.imageio.ImageIO.write(img, "png", java.io.File("/tmp/h8_shot.png"))
        }
    }
}
