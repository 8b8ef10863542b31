/*
 * Works out where a dropdown popup goes next to its anchor, after widening the anchor by a pixel
 * padding and reserving a minimum vertical space. rememberDropdownMenuPositionProvider converts Dp
 * padding and height to pixels with the current density. When both round to zero it returns one
 * shared provider; otherwise it builds and remembers a new one. calculatePosition first picks the
 * vertical offset and whether the popup sits beside the anchor, then passes that flag to the
 * horizontal step.
 */
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Shared provider for the all-zero case, so every such caller gets the same instance.
 */
val ZeroPaddingsDropdownMenuPositionProvider = dropdownMenuPositionProvider(
    anchorPadding = IntRect.Zero,
    minReservedHeight = 0,
)

@Composable
fun rememberDropdownMenuPositionProvider(
    anchorPadding: DpRect = DpRect.Zero,
    reservedHeight: Dp = 0.dp,
): PopupPositionProvider {
    val layoutDirection = LocalLayoutDirection.current
    val density = LocalDensity.current

    val pixelPadding = remember(layoutDirection, density, anchorPadding) {
        with(density) {
            IntRect(
                left = anchorPadding.left.roundToPx(),
                top = anchorPadding.top.roundToPx(),
                right = anchorPadding.right.roundToPx(),
                bottom = anchorPadding.bottom.roundToPx(),
            )
        }
    }

    val reservedHeightPixels = remember(density, reservedHeight) {
        with(density) { reservedHeight.roundToPx() }
    }

    // Comparison is on rounded pixels, so a sub-pixel Dp padding can still select the shared zero
    // provider.
    return if (pixelPadding == IntRect.Zero && reservedHeightPixels == 0) {
        ZeroPaddingsDropdownMenuPositionProvider
    } else {
        remember(pixelPadding, reservedHeightPixels) {
            dropdownMenuPositionProvider(
                anchorPadding = pixelPadding,
                minReservedHeight = reservedHeightPixels,
            )
        }
    }
}

// Similar to DropdownMenuPositionProvider, but supports anchor's bounds padding
// also positions the popup "fully squeezed to the left", preventing it to appear partially out of screen
fun dropdownMenuPositionProvider(
    anchorPadding: IntRect,
    minReservedHeight: Int,
): PopupPositionProvider = object : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // Placement tests use at least minReservedHeight even for shorter popups: with minimum 300
        // and popup height 120, 300 pixels must fit.
        val reservedHeight = maxOf(minReservedHeight, popupContentSize.height)
        val (y, isSidePositioning) = positionY(
            anchorBounds,
            anchorPadding,
            windowSize,
            reservedHeight,
            popupContentSize
        )
        val x = positionX(
            anchorBounds,
            anchorPadding,
            windowSize,
            popupContentSize,
            isSidePositioning
        )
        return IntOffset(x, y)
    }

    // Below the anchor if it fits, else above it, else beside it; falls back to below
    private fun positionY(
        anchorBounds: IntRect,
        anchorPadding: IntRect,
        windowSize: IntSize,
        reservedHeight: Int,
        popupContentSize: IntSize,
    ): Pair<Int, Boolean> {
        val topSafeArea = 0
        val bottomSafeArea = windowSize.height
        // Example: window height 1000, anchor bottom 700, bottom padding 8 and reserved 300 give
        // 708 > 700, so below is rejected.
        val isSpaceDown =
            anchorBounds.bottom + anchorPadding.bottom <= bottomSafeArea - reservedHeight
        val pivotAnchorY =
            if (isSpaceDown) anchorBounds.bottom + anchorPadding.bottom else anchorBounds.top - anchorPadding.top
        // Only read when below failed, so the pivot here is the padded anchor top.
        val isSpaceUp = pivotAnchorY - reservedHeight >= topSafeArea
        return if (isSpaceDown) {
            (anchorBounds.bottom + anchorPadding.bottom) to false
        } else if (isSpaceUp) {
            (anchorBounds.top - anchorPadding.top - popupContentSize.height) to false
        } else {
            // Beside the anchor is tried only when neither vertical side fits, and only if the
            // wider side takes the popup width and the window is at least the reserved height.
            val leftSideSpace = anchorBounds.left - anchorPadding.left
            val rightSideSpace = windowSize.width - anchorBounds.right - anchorPadding.right
            val widestSideSpace = maxOf(leftSideSpace, rightSideSpace)
            if (
                widestSideSpace < popupContentSize.width ||
                windowSize.height < reservedHeight
            ) {
                (anchorBounds.bottom + anchorPadding.bottom) to false
            } else {
                // Aligns with the padded top but lifts the popup so the reserved height fits: top
                // 900, window 1000 and reserved 300 give 700.
                minOf(
                    anchorBounds.top - anchorPadding.top,
                    windowSize.height - reservedHeight
                ) to true
            }
        }
    }

    private fun positionX(
        anchorBounds: IntRect,
        anchorPadding: IntRect,
        windowSize: IntSize,
        popupContentSize: IntSize,
        isSidePositioning: Boolean,
    ): Int {
        // Pulls x left so the popup's right edge stays in the window, then clamps at 0: width 400,
        // popup 150 and anchorX 300 give 250.
        fun offsetSqueezedIntoScreen(anchorX: Int) =
            minOf(
                anchorX,
                windowSize.width - popupContentSize.width
            ).coerceAtLeast(0)

        if (isSidePositioning) {
            val isSpaceOnRightSide =
                (windowSize.width - (anchorBounds.right + anchorPadding.right)) >= popupContentSize.width
            return when {
                // Right side is preferred, starting at the padded anchor's right edge.
                isSpaceOnRightSide -> anchorBounds.right + anchorPadding.right
                // Otherwise the popup's right edge meets the padded anchor's left edge, or it
                // falls back to x = 0.
                anchorBounds.left - anchorPadding.left - popupContentSize.width >= 0 -> anchorBounds.left - anchorPadding.left - popupContentSize.width
                else -> 0
            }

        } else {
            return offsetSqueezedIntoScreen(anchorBounds.left - anchorPadding.left)
        }
    }
}
