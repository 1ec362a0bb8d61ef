/*
 * Places a popover of the given size so that it is centred horizontally on the anchor, with its
 * top edge at the anchor's vertical centre, and then clamps it inside the container.
 */
package unnamed

import javafx.geometry.Bounds
import javafx.geometry.Point2D

fun computePopoverPosition(
    anchorBounds: Bounds,
    popoverWidth: Double,
    popoverHeight: Double,
    containerWidth: Double,
    containerHeight: Double,
): Point2D {
    val centerX = anchorBounds.minX + (anchorBounds.width / 2)
    val centerY = anchorBounds.minY + (anchorBounds.height / 2)

    var x = centerX - (popoverWidth / 2)
    // Example: an anchor at minX 100 with width 40 gives centerX 120, and a width of 200 gives x
    // 20. In a 150-wide container the upper limit is max(150 − 200, 0) = 0, so x becomes 0.
    var y = centerY

    x = x.coerceIn(
        0.0,
        (containerWidth - popoverWidth).coerceAtLeast(0.0)
    )
    y = y.coerceIn(
        0.0,
        (containerHeight - popoverHeight).coerceAtLeast(0.0)
    )
    return Point2D(x, y)
}
