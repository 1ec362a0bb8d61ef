/*
 * Tests the start window, ActionRegistry's binding of annotated methods to buttons and menu items,
 * text lookup with arguments and sections, ColorUtils conversions and blending, and
 * ClasspathResource. RegistryOwner is the action target. Its annotated methods become actions, and
 * named flags registered on the registry supply their enabled and checked states.
 */
package unnamed

import javafx.scene.control.Button
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.Hyperlink
import javafx.scene.control.Labeled
import javafx.scene.paint.Color
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The flag lambdas read enabled and checked from here; runs counts calls to act.
 */
class RegistryOwner {
    var enabled = false
    var checked = false
    var runs = 0

    /**
     * The named flag decides whether this action is enabled.
     */
    @ActionBinding(flag = "flagEnabled")
    fun act() {
        runs++
    }

    /**
     * selectedFlag makes the action checkable, so menuItem builds a CheckMenuItem for it.
     */
    @ActionBinding(selectedFlag = "flagChecked")
    fun check() {
    }
}

class CoreTest {

    @Test
    fun mainWindowShowsTheStartPanelWithItsTexts() = FxTest.run {
        val stage = Stage()
        DesignerApp().start(stage)
        val scene = stage.scene as MainScene
        for ((id, text) in listOf("connectToDatabase" to "Connect to Database", "startFromScratch" to "Start from Scratch",
                "importFromFile" to "Import from File", "settings" to "Settings")) {
            assertEquals(text, (scene.lookup("#$id") as Labeled).text)
        }
        assertTrue(scene.lookup("#settings") is Hyperlink)
        // The label must be resolved text, not the raw lookup key.
        assertFalse(scene.licenseButton.getLabel().endsWith(".text"))
        stage.hide()
    }

    @Test
    fun flagsEnableAndCheckTheirActions() = FxTest.run {
        val owner = RegistryOwner()
        val rx = ActionRegistry(RegistryOwner::class, owner)
        rx.flag("flagEnabled") { owner.enabled }
        rx.flag("flagChecked") { owner.checked }
        val button = rx.button("act")
        val item = rx.menuItem("check") as CheckMenuItem
        // The button's text comes from the act.text entry.
        assertEquals("Act", button.text)
        assertTrue(button.isDisable)
        assertFalse(item.isSelected)
        owner.enabled = true
        owner.checked = true
        // Flags are read again only on refresh; until then the controls keep the states computed
        // when they were built.
        rx.refresh()
        assertFalse(button.isDisable)
        assertTrue(item.isSelected)
        button.fire()
        assertEquals(1, owner.runs)
    }

    @Test
    fun textsTakeArgumentsSectionsAndShowMissingKeys() {
        val rx = ActionRegistry(RegistryOwner::class, RegistryOwner())
        assertEquals("Hello Ann, you have 3 days", rx.text("greeting.text", "Ann", 3))
        // A missing key is shown as the key itself, while textOrNull returns null.
        assertEquals("missing.text", rx.text("missing.text"))
        assertNull(rx.textOrNull("missing.text"))
        // Once the trial section is chosen, keys defined there replace the defaults, and keys it
        // lacks, like act.text, fall back to them.
        rx.section("trial")
        assertEquals("Trial hello Bo", rx.text("greeting.text", "Bo"))
        assertEquals("Act", rx.text("act.text"))
    }

    @Test
    fun colorUtilsConvertAndBlend() {
        with(ColorUtils) {
            // toRgb packs the channels as 0xRRGGBB.
            assertEquals(0xFF8000, Color.rgb(255, 128, 0).toRgb())
            assertEquals("FF8000", Color.rgb(255, 128, 0).toHexString())
            val hsb = 0xFF8000.toHsb(null)
            assertEquals(1.0f, hsb[1])
            // Red is the maximum, so hue = ((g - b) / (max - min)) / 6 = (128 / 255) / 6 = 128 /
            // 1530.
            assertEquals(128f / 1530f, hsb[0], 1e-6f)
            // A gray has no chroma, so its hue is 0.
            assertEquals(0f, rgbToHsb(90, 90, 90, null)[0])
            // Red with blue above green wraps into 0..1.
            assertTrue(rgbToHsb(255, 0, 10, null)[0] in 0.9f..1f)
            // blendedHex gives six upper-case hex digits with no leading sign.
            assertEquals("0000FF", Color.RED.blendedHex(Color.BLUE))
            // Without a base the blend keeps white's saturation and brightness.
            assertEquals("FFFFFF", (null as Color?).blendedHex(Color.BLUE))
            // These two pairs once shared a cache key: base hash + 31 * color hash.
            assertEquals("800000", Color.rgb(0, 0, 0x80).blendedHex(Color.RED))
            assertEquals("610000", Color.rgb(0, 0, 0x61).blendedHex(Color.rgb(255, 0, 1)))
        }
    }

    @Test
    fun classpathResourcesAreReadUnderTheirBasePath() {
        val resources = ClasspathResource("unnamed/")
        // The umlauts check that the text is decoded as UTF-8.
        assertEquals("Grüße\n", resources.readResourceText("greeting.txt"))
        assertTrue(resources.findResource("greeting.txt") != null)
        // The base path is joined to the name without a separator, so a base lacking its trailing
        // slash finds nothing.
        assertNull(ClasspathResource("unnamed").findResource("greeting.txt"))
        // A missing resource throws instead of returning null.
        assertThrows<IllegalArgumentException> { resources.readResourceText("absent.txt") }
    }
}
