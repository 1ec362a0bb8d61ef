/*
 * Converts JavaFX colors to packed 0xRRGGBB integers and to six-digit uppercase hex, blends one
 * color's hue with another's saturation and brightness, and converts packed or separate 0..255 RGB
 * values to HSB floats. Blend results are stored in a shared map keyed by the color pair, so a
 * repeated pair returns the stored Color.
 */
package unnamed

import java.util.HashMap

import javafx.scene.paint.Color

import kotlin.math.roundToInt

internal object ColorUtils {

    /**
     * Entries are keyed by the (base, hue source) pair and are never removed.
     */
    private val cache = HashMap<Pair<Color, Color>, Color>()

    /**
     * Rounds each channel before masking: red 1.0, green 0.5, blue 0 gives 255, 128 (127.5 rounds
     * up), 0, so the result is 0xFF8000.
     */
    @JvmStatic
    fun Color.toRgb(): Int =
        (((red * 255).roundToInt() and 0xFF) shl 16) or
            (((green * 255).roundToInt() and 0xFF) shl 8) or
            ((blue * 255).roundToInt() and 0xFF)

    @JvmStatic
    fun Color.toHexString() =
        String.format("%02X%02X%02X", (red * 255).roundToInt(), (green * 255).roundToInt(), (blue * 255).roundToInt())

    /**
     * Takes the hue of [color] with the saturation and brightness of this color (white when null);
     * results are cached per color pair.
     */
    @JvmStatic
    fun Color?.blendColors(color: Color): Color {
        val base = this ?: Color.WHITE
        val key = cacheKey(base, color)
        var blended = cache[key]
        if (blended == null) {
            // Color.hsb without an opacity argument gives full opacity, whatever the inputs'
            // alpha.
            blended = Color.hsb(color.hue, base.saturation, base.brightness)
            cache[key] = blended
        }
        return blended
    }

    private fun cacheKey(base: Color, color: Color) = base to color

    @JvmStatic
    fun Color?.blendedHex(color: Color): String = blendColors(color).toHexString()

    /**
     * The masks keep only the low 24 bits, so any alpha byte is ignored.
     */
    @JvmStatic
    fun Int.toHsb(hsboutvals: FloatArray?) = rgbToHsb(
        shr(16) and 0xFF,
        this shr 8 and 0xFF,
        this and 0xFF,
        hsboutvals,
    )

    /**
     * Converts 0..255 RGB components to hue, saturation and brightness in 0..1,
     * stored in [hsbvals] when given, else in a new array.
     */
    fun rgbToHsb(r: Int, g: Int, b: Int, hsbvals: FloatArray?): FloatArray {
        val hsb = hsbvals ?: FloatArray(3)
        var cmin: Int
        var cmax: Int
        if (r < g) {
            cmin = r
            cmax = g
        } else {
            cmin = g
            cmax = r
        }
        if (b > cmax) {
            cmax = b
        } else if (b < cmin) {
            cmin = b
        }
        hsb[2] = cmax / 255.0f
        if (cmax == 0) {
            hsb[1] = 0.0f
        } else {
            hsb[1] = (cmax - cmin).toFloat() / cmax
        }
        if (hsb[1] == 0.0f) {
            hsb[0] = 0.0f
        } else {
            // For r=255, g=128, b=0: cmax is 255, cmin is 0, saturation is 1, and hue is 128/1530,
            // about 0.084.
            val span = ((cmax - cmin) * 6).toFloat()
            if (r == cmax) {
                hsb[0] = (g - b) / span
            } else if (g == cmax) {
                hsb[0] = 0.33333334f + (b - r) / span
            } else {
                hsb[0] = 0.6666667f + (r - g) / span
            }
            // A red maximum with b > g gives a negative hue, which is wrapped into 0..1.
            if (hsb[0] < 0.0f) {
                hsb[0] += 1.0f
            }
        }
        return hsb
    }
}
