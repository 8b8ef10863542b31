/*
 * Keeps the composable placeholder drawn in a grid row for an empty incoming-damage slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope

object ComposableSingletonsIncomingDamage {

    internal val emptyDamageSlotContent: @Composable GridScope.GridRowScope.() -> Unit = {
        EmptyRowContent(text = "Empty damage slot")
    }
}
