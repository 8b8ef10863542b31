/*
 * Keeps two parameterless composable lambdas, each drawing one cycle icon from Icons, ready to
 * pass as icon content.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons

object ComposableSingletonsModules {

    internal val spoolupCyclesIconContent: @Composable () -> Unit = {
        Icons.SpoolupCycles()
    }

    internal val adaptationCyclesIconContent: @Composable () -> Unit = {
        Icons.AdaptationCycles()
    }
}
